package c.a.a.platform;

import android.content.Context;

import lib.link.core.data.ChannelKind;
import lib.link.core.data.Capability;
import lib.link.core.data.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * The PlatformConfig class is used to pass information about your application settings to 
 * the platform.
 */
public class PlatformConfig {
	/**
	 * A plain holder with mutable public fields; no field is validated here.
	 */
	public Context context;
	public String appId;
	public String appName;
	public String appVersion;
	public String deviceId;
	public List<ChannelKind> channels = new ArrayList<ChannelKind>(); 
	public List<Capability> modules = new ArrayList<Capability>();
	public List<Property> listeners = new ArrayList<Property>();
	/**
	 * Null means no timeout has been set.
	 */
	public Short timeout = null;
	public String region = null;
}
