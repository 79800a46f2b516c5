/*
 * Runs the Android side of the platform. initialize builds the feature map, the persisted local
 * device identity, the descriptor source, the discovery manager and the parser for services
 * declared in the app's metadata XML; start and stop then drive receivers, a private handler
 * thread and discovery around that state. initialize has to run before start, which reads
 * serviceParser and the feature map that initialize fills. Network and time change broadcasts are
 * delivered on the handler thread that start creates, and discovery start and stop notifications
 * are handed to the Dispatcher so they run apart from the caller.
 */
package c.a.a.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import org.apache.thrift.transport.TTransportException;
import lib.link.core.android.UuidGenerator;
import lib.link.core.android.network.DiscoveryManager;
import lib.link.core.android.network.feature.AndroidPlatformFeature;
import lib.link.core.android.network.receiver.ConnectivityReceiver;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DeviceDescription;
import lib.link.core.data.ExtendedInfo;
import lib.link.core.host.impl.HostedServiceParser;
import lib.link.core.host.impl.time.TimeChangeReceiver;
import app.platform.services.PlatformCoreManager;
import app.platform.services.ServiceDescriptorSource;
import app.platform.services.ServiceProvider;
import c.a.a.platform.android.AcceptAllFilter;
import c.a.a.platform.android.AndroidPlatform;
import c.a.a.platform.android.ModuleListener;
import c.a.a.platform.android.NameFilter;
import c.a.a.platform.android.SdkModule;
import lib.link.core.retry.RetryPolicy;
import app.transport.ExternalTransport;
import app.transport.TransportManager;
import net.melroro.Dispatcher;
import net.melroro.Logger;

import java.util.HashMap;
import java.util.Map;

public class GenericPlatform implements Platform<PlatformContext>, AndroidPlatformFeature {

    private AndroidPlatform androidPlatform;
    private Device localDevice;
    /**
     * Filled by installLogger and initialize; getModule and hasModule look features up by their
     * interface class.
     */
    private Map<Class<? extends ServiceFeature>, ServiceFeature> serviceMap;
    private String uuid;
    private ConnectivityReceiver networkListener;
    protected TimeChangeReceiver timeListener;
    private Context context;
    private HandlerThread handlerThread;
    private DiscoveryManager discoveryManager;
    /**
     * Stays null until initialize runs, and start dereferences it.
     */
    private HostedServiceParser serviceParser = null;
    private Handler handler;

    private void registerNetworkListener(Handler handler) {
        Logger.debug("GenericAndroidPlatform",
                "Seting up network state change listener, listner=" + this.networkListener);

        // A non-null listener means one is already registered, so a repeat call does nothing.
        if (this.networkListener == null) {
            this.networkListener = new NetworkChangeReceiver(this.context,
                    handler, this);

            try {
                Logger.info("GenericAndroidPlatform",
                        "Registering network state change listener, listener="
                                + this.networkListener);
                // Passing the handler makes the broadcasts arrive on the handler thread rather
                // than the main thread.
                this.context.registerReceiver(this.networkListener,
                        this.networkListener.getIntentFilter(), null, handler);
            } catch (Exception ex) {
                // Clearing the field lets a later call try again instead of treating registration
                // as done.
                this.networkListener = null;
                throw new RuntimeException(
                        "Starting NetworkStateChangeListener failed", ex);
            }
        }
    }

    private void installLogger(PlatformLogger logger) {
        Logger.setMetrics(logger);
        this.serviceMap = logger.createServiceMap();
        // The descriptor source reads discoveryManager each time it is asked, so it returns null
        // until initialize has created the manager.
        this.serviceMap.put(ServiceDescriptorSource.class,
                new ServiceDescriptorSource() {
                    @Override
                    public ChannelSession getDescriptor() {
                        return discoveryManager;
                    }
                });
        this.serviceMap.put(NameFilter.class, new AcceptAllFilter());
    }

    private boolean unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Returns false rather than throwing, both for null input and for a receiver that cannot
        // be unregistered; the teardown callers ignore the result and clear their field either
        // way.
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                return true;
            } catch (Exception e) {
                Logger.warning("GenericAndroidPlatform", "Could not deregister receiver", e);
                return false;
            }
        } else {
            Logger.debug("GenericAndroidPlatform", "Fail to deregister receiver due to invalid input, context=" + context + ", receiver=" + receiver);
            return false;
        }
    }

    private void registerTimeListener(Handler handler) {
        if (this.timeListener == null) {
            this.timeListener = new TimeChangeReceiver();

            try {
                this.context.registerReceiver(this.timeListener,
                        this.timeListener.getIntentFilter(), null, handler);
            } catch (Exception ex) {
                // As with the network listener, the field is reset so a retry is possible; the
                // cause is not attached to the thrown exception.
                this.timeListener = null;
                throw new RuntimeException(
                        "Starting timeChangeListener failed");
            }
        }
    }

    /**
     * Creates a handler running on a new handler thread.
     */
    private Handler createHandler() {
        this.handlerThread = createHandlerThread();
        // getLooper waits until the newly started thread has prepared its looper, so the Handler
        // is not built on a null looper.
        this.handler = new Handler(this.handlerThread.getLooper());
        return this.handler;
    }

    private HandlerThread createHandlerThread() {
        this.handlerThread = new HandlerThread("GenericAndroidPlatform");
        this.handlerThread.start();
        return this.handlerThread;
    }

    private void stopHandlerThread() {
        if (this.handlerThread != null) {
            // quit ends the looper and discards pending messages; clearing the field afterwards
            // makes a second call do nothing.
            this.handlerThread.quit();
            this.handlerThread.interrupt();
            this.handlerThread = null;
        }
    }

    /**
     * Returns null for a type never registered; the unchecked cast holds only because each entry
     * is stored under an interface that its value implements.
     */
    @Override
    public <F extends ServiceFeature> F getModule(Class<F> type) {
        //noinspection unchecked
        return (F) this.serviceMap.get(type);
    }

    @Override
    public Device getStatus(boolean detailed) {
        // Holding the device lock keeps concurrent getStatus calls from interleaving one call's
        // route refresh with another's copy.
        synchronized (localDevice) {
            refreshRoutes();
            // Callers get a new Device built from the local one rather than the shared instance.
            return new Device(localDevice);
        }
    }

    @Override
    public void waitForStart() {
    }

    /**
     * Initializes the platform from the given settings.
     */
    public void initialize(PlatformContext settings) {
        this.context = settings.context;
        PlatformLogger logger = new PlatformLogger(this.context);
        // Runs first because every later step writes into the feature map it creates.
        installLogger(logger);

        Logger.info("GenericAndroidPlatform", "Initializing.");

        // Must precede the AndroidPlatform constructor, which takes localDevice.
        setupLocalDevice();

        this.androidPlatform = new AndroidPlatform(this.context, localDevice);
        this.serviceMap.put(ServiceProvider.class, androidPlatform);
        this.serviceMap.put(SdkModule.class, androidPlatform);
        this.serviceMap.put(ModuleListener.class, androidPlatform);
        // The platform registers itself so callers can reach it through
        // getModule(AndroidPlatformFeature.class).
        this.serviceMap.put(AndroidPlatformFeature.class, this);
        // eagerly start it
        this.androidPlatform.getDescriptorSource().start();
        this.discoveryManager = new DiscoveryManager(this.context);

        // The parser is created before parsing, so it exists, possibly empty, even if the metadata
        // lookup below fails.
        this.serviceParser = new HostedServiceParser(this.context, new DefaultProtocolFactory());
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Apps without the metadata key host nothing; the key's integer value is the id of the
            // XML resource to parse.
            if (ai.metaData != null && ai.metaData.containsKey("whisperplay")) {
                Resources resources = pm.getResourcesForApplication(ai);
                // try-with-resources closes the XML parser even when parsing throws.
                try (XmlResourceParser xml = resources.getXml(ai.metaData.getInt("whisperplay"))) {
                    this.serviceParser.parse(xml, ai.packageName);
                }
                Logger.debug("GenericAndroidPlatform", "Found " + this.serviceParser.services.size() + " services, and " + this.serviceParser.dialServices.size() + " dial services in " + ai.packageName + " xml");
            } else {
                Logger.info("GenericAndroidPlatform", "No Whisperplay XML, will not be hosting any services");
            }
        } catch (Exception x) {
            // Any failure, such as a missing package or bad XML, is logged and swallowed so
            // initialization still completes.
            Logger.error("GenericAndroidPlatform", "Error parsing Application XML file. No services will be hosted", x);
        }
        Logger.info("GenericAndroidPlatform", "Initialized.");
    }

    @Override
    public boolean supports(Device target) {
        // A device matches only by uuid; a null target or one without a uuid never matches.
        return target != null && target.uuid != null && target.uuid.equals(this.localDevice.uuid);
    }

    @Override
    public String getAppId() {
        return localDevice.uuid;
    }

    @Override
    public <F extends ServiceFeature> boolean hasModule(Class<F> type) {
        return this.serviceMap.containsKey(type);
    }

    @Override
    public String getPlatformId() {
        // The UUID of the local device, set with it.
        return this.uuid;
    }

    @Override
    public String getAppName() {
        // Falls back to a fixed package name when no context has been set.
        return context != null ? context.getPackageName() : "com.amzn.wp.default";
    }

    private void tearDownNetworkListener() {
        Logger.info("GenericAndroidPlatform",
                "Tearing down network state change listener, listner=" + this.networkListener);

        if (this.networkListener != null) {
            // The field is cleared even if unregistering fails, so a later start registers a fresh
            // receiver.
            unregisterReceiver(this.context, this.networkListener);
            this.networkListener = null;
        }
    }

    private void tearDownTimeListener() {
        Logger.info("GenericAndroidPlatform", "Tearing down time change listener");

        if (this.timeListener != null) {
            unregisterReceiver(this.context, this.timeListener);
            this.timeListener = null;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Creates the retry policy handed to the network transport.
     */
    public RetryPolicy createRetryPolicy() {
        return new RetryPolicy() {
            /**
             * 3 hour sleep policy
             */
            @Override
            public int getInterval() {
                // The product is 10,800,000, which is three hours counted in milliseconds and well
                // within int range.
                return 1000 * 60 * 60 * 3;
            }
        };
    }

    public void refreshRoutes() {
        ExternalTransport[] factories = TransportManager.getInstance().getExternalFactories();
        // With no external transport at all, the routes are left unchanged and only an error is
        // logged.
        if (factories == null || factories.length == 0) {
            Logger.error("GenericAndroidPlatform", "No external channel is available");
        } else {
            for (ExternalTransport factory : factories) {
                // Disconnected transports are skipped, so their earlier route entries are neither
                // refreshed nor removed here.
                if (factory.isConnected()) {
                    try {
                        Address address = factory.getRoute();
                        if (address != null) {
                            this.localDevice.putToRoutes(factory.getChannelId(), address);
                        }
                    } catch (TTransportException e) {
                        // One failing channel is logged, and the loop moves on to the rest.
                        Logger.warning("GenericAndroidPlatform", "Couldn't add route for channel: " + factory.getChannelId() + ". Reason :" + e.getMessage());
                    }
                }
            }
        }
    }

    private void setupLocalDevice() {
        boolean isNew = false;
        SharedPreferences prefs = this.getContext().getSharedPreferences(
                "WhisperLinkUUIDFile", Context.MODE_PRIVATE);

        // A stored uuid is reused, so the device keeps the same identity across launches.
        String appuuid = prefs.getString("uuid", null);
        if (appuuid == null) {
            appuuid = UuidGenerator.generate(this.context);
            Editor editor = prefs.edit();
            editor.putString("uuid", appuuid);
            // commit writes synchronously, so the new uuid is on disk before it is used.
            editor.commit();
            isNew = true;
        }

        Logger.info("GenericAndroidPlatform", "setupLocalDevice() UUID=" + appuuid
                + " isNew=" + isNew);

        this.uuid = appuuid;
        this.localDevice = new Device("", appuuid, 0);

        // Starts with an empty route map that refreshRoutes later fills per channel.
        Map<String, Address> routes = new HashMap<String, Address>();

        this.localDevice.setRoutes(routes);

        DeviceDescription desc = new DeviceDescription("Computer", "Android", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);

        ExtendedInfo eInfo = new ExtendedInfo();

        desc.setExtendedInfo(eInfo);
        desc.extendedInfo.setFlags((short) 0x1);
        this.localDevice.setDescription(desc);
    }

    @Override
    public void start() {
        Logger.debug("GenericAndroidPlatform", "Starting.");
        ServiceProvider provider = this.getModule(ServiceProvider.class);
        // The descriptor source is started only if it is not already active, since initialize
        // already starts it eagerly.
        if (!provider.getDescriptorSource().isActive()) {
            provider.getDescriptorSource().start();
        }
        if (this.context != null) {
            // Any handler thread left from a previous start is stopped before a new one is made.
            stopHandlerThread();
            this.handler = createHandler();

            registerNetworkListener(handler);
            registerTimeListener(handler);
        }

        // serviceParser is set in initialize, so start must not be called before initialize.
        PlatformCoreManager.peekInstance().getRegistrar().registerServices(this.serviceParser.services, this.serviceParser.dialServices);

        // Discovery start runs through the Dispatcher, so start may return before onPlatformStart
        // has run.
        Dispatcher.execute("GenericAndroidPlatform_hashStart", new Runnable() {
            @Override
            public void run() {
                discoveryManager.onPlatformStart();
            }
        });
        Logger.debug("GenericAndroidPlatform", "Started.");
    }


    @Override
    public void stop() {
        ServiceProvider provider = this.getModule(ServiceProvider.class);
        // Stopped unconditionally, unlike start, which checks isActive first.
        provider.getDescriptorSource().stop();

        Logger.debug("GenericAndroidPlatform", "Stopping.");
        if (this.context != null) {
            tearDownNetworkListener();
            tearDownTimeListener();
            // The thread is stopped only after both receivers are unregistered, since they were
            // delivering on it.
            stopHandlerThread();
        }

        // The stop notification is dispatched asynchronously, in the same way as the start
        // notification.
        Dispatcher.execute("GenericAndroidPlatform_hashStop", new Runnable() {
            @Override
            public void run() {
                discoveryManager.onPlatformStop();
            }
        });
        Logger.debug("GenericAndroidPlatform", "Stopped.");
    }
}
