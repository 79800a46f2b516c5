package lib.link.core.host.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import c.a.a.platform.PlatformConfig;
import c.a.a.platform.ProtocolFactory;
import lib.link.core.data.Capability;
import lib.link.core.data.ChannelKind;
import lib.link.core.data.Property;
import lib.link.core.service.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the services an application declares in its service XML:
 * <pre>
 * &lt;whisperplay&gt;
 *     &lt;services&gt;
 *         &lt;service&gt;
 *             &lt;sid&gt;example.echo&lt;/sid&gt;
 *             &lt;description&gt;Echo&lt;/description&gt;
 *             &lt;capabilities&gt;&lt;capability&gt;DISCOVERY&lt;/capability&gt;&lt;/capabilities&gt;
 *             &lt;channels&gt;&lt;channel&gt;EXTERNAL&lt;/channel&gt;&lt;/channels&gt;
 *             &lt;properties&gt;&lt;property&gt;LAUNCHABLE&lt;/property&gt;&lt;/properties&gt;
 *         &lt;/service&gt;
 *     &lt;/services&gt;
 *     &lt;dial&gt;&lt;service&gt;...&lt;/service&gt;&lt;/dial&gt;
 * &lt;/whisperplay&gt;
 * </pre>
 * Only sid is required; capabilities, channels and properties hold names of the
 * Capability, ChannelKind and Property enums.
 */
public class HostedServiceParser {
    /** Services declared under services. */
    public final List<Service> services = new ArrayList<Service>();
    /** Services declared under dial. */
    public final List<Service> dialServices = new ArrayList<Service>();

    private final Context context;
    private final ProtocolFactory factory;

    public HostedServiceParser(Context context, ProtocolFactory factory) {
        this.context = context;
        this.factory = factory;
    }

    /**
     * Adds a service created by the factory for each service element of the XML, and closes it.
     *
     * @param xml         The application's service XML.
     * @param packageName Package of the application that hosts the services.
     */
    public void parse(XmlResourceParser xml, String packageName)
            throws XmlPullParserException, IOException, PackageManager.NameNotFoundException {
        // Looked up once, before parsing. An unknown package throws NameNotFoundException before
        // the XML is read.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
        String appName = pm.getApplicationLabel(ai).toString();
        String appVersion = pm.getPackageInfo(packageName, 0).versionName;
        // Set by the last services or dial start tag, so services that appear before either go to
        // services.
        boolean dial = false;
        PlatformConfig config = null;
        try {
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.END_TAG && "service".equals(xml.getName())) {
                    // sid is the only required field. A service without one fails the whole parse,
                    // and services added before it stay in the lists.
                    if (config.appId == null) {
                        throw new XmlPullParserException("service without sid", xml, null);
                    }
                    (dial ? dialServices : services).add(factory.createService(config));
                    // Cleared so that field tags between service elements are not read into a
                    // finished service.
                    config = null;
                } else if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if ("services".equals(tag) || "dial".equals(tag)) {
                        dial = "dial".equals(tag);
                    } else if ("service".equals(tag)) {
                        // Each service starts from a fresh config. deviceId holds the package
                        // name, and the app name and version come from the package.
                        config = new PlatformConfig();
                        config.context = context;
                        config.deviceId = packageName;
                        config.appName = appName;
                        config.appVersion = appVersion;
                    } else if (config != null) {
                        // Field tags outside any service element are ignored.
                        readField(config, tag, xml);
                    }
                }
            }
        } finally {
            xml.close();
        }
    }

    private static void readField(PlatformConfig config, String tag, XmlPullParser xml)
            throws XmlPullParserException, IOException {
        switch (tag) {
            case "sid":
                // nextText reads up to the end tag. A repeated sid overwrites the earlier one.
                config.appId = xml.nextText().trim();
                break;
            case "description":
                // The description text is stored in region.
                config.region = xml.nextText().trim();
                break;
            case "capability":
                // valueOf throws IllegalArgumentException on an unknown or differently cased name,
                // which fails the whole parse.
                config.modules.add(Capability.valueOf(xml.nextText().trim()));
                break;
            case "channel":
                config.channels.add(ChannelKind.valueOf(xml.nextText().trim()));
                break;
            case "property":
                // Properties are stored in listeners.
                config.listeners.add(Property.valueOf(xml.nextText().trim()));
                break;
            default:
                // Containers such as capabilities hold the fields above; other tags are ignored.
                break;
        }
    }
}
