/*
 * Turns a PlatformConfig into a service description. The constructor copies the configuration
 * fields once into final fields. getDescription then builds a fresh DiscoveredService from them on
 * every call, packing the capability, channel and property lists into bitmasks and adding the port
 * only when one is set. getDescriptionText goes through getDescription, so it pays for a full
 * rebuild each time it is called.
 */
package c.a.a.platform;

import android.content.Context;

import lib.link.core.data.Capability;
import lib.link.core.data.ChannelKind;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.Property;
import lib.link.core.service.Service;
import lib.link.core.util.Arguments;
import lib.link.core.util.EnumFlags;

import java.util.List;

public abstract class AbstractService implements Service {

    protected final String appIdentifier;

    protected final Context context;

    private final List<Property> properties;

    private final String descriptionText;

    private final List<Capability> capabilities;

    private final List<ChannelKind> channels;

    private final String name;

    /**
     * Boxed so that a missing value can be null, in which case getDescription leaves the port
     * unset.
     */
    private final Short port;

    protected final String vendor;

    protected final String model;

    public AbstractService(PlatformConfig config) {
        name = config.appId;
        capabilities = config.modules;
        channels = config.channels;
        properties = config.listeners;
        port = config.timeout;
        descriptionText = Arguments.validate(config.region, "ServiceDescription");
        vendor = config.appName;
        model = config.appVersion;
        context = config.context;
        appIdentifier = config.deviceId;
    }

    @Override
    public String getDescriptionText() {
        return getDescription().getDescriptionText();
    }

    @Override
    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public DiscoveredService getDescription() {
        DiscoveredService desc = new DiscoveredService();
        desc.setSid(name);
        // An empty list skips the setter entirely, so no flag value is written at all rather than
        // a zero mask being stored.
        if (capabilities.size() != 0) {
            Capability[] caps = new Capability[capabilities.size()];
            // The array is sized exactly to the list, so toArray fills it in place and returns
            // that same array.
            caps = capabilities.toArray(caps);
            desc.setCapabilityFlags(EnumFlags.toBitmask(caps));
        }
        if (channels.size() != 0) {
            ChannelKind[] channelSettings = new ChannelKind[channels.size()];
            channelSettings = channels.toArray(channelSettings);
            desc.setChannelFlags(EnumFlags.toBitmask(channelSettings));
        }
        if (properties.size() != 0) {
            Property[] featureProperties = new Property[properties.size()];
            featureProperties = properties.toArray(featureProperties);
            desc.setPropertyFlags(EnumFlags.toBitmask(featureProperties));
        }
        if (port != null) {
            desc.setPort(port);
        }
        desc.setDescriptionText(descriptionText);
        return desc;
    }
}
