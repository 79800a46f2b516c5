package c.a.a.platform;

import android.content.Context;

import c.a.a.model.Channel;
import c.a.a.model.Module;
import c.a.a.model.PlatformListener;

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
	public List<Channel> channels = new ArrayList<Channel>(); 
	public List<Module> modules = new ArrayList<Module>();
	public List<PlatformListener> listeners = new ArrayList<PlatformListener>();
	/**
	 * Null means no timeout has been set.
	 */
	public Short timeout = null;
	public String region = null;
}
