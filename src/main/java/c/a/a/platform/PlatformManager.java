package c.a.a.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import c.a.a.platform.events.EventManager;
import c.a.a.f.listeners.EventListener;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import app.transport.ExternalTransport;
import app.transport.InternalTransport;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import net.melroro.StringUtils;
import org.apache.thrift.TException;

/**
 * The PlatformManager provides access to the components of the platform.
 */
public class PlatformManager {

	/**
	 * Fully qualified name of the host class that create() loads by reflection; it must declare a
	 * public constructor taking a single Settings argument.
	 */
	private static final String WHISPERLINK_SDK_IMPL = "c.a.a.platform.MemoryPlatform";

	/** Singleton instance of PlatformManager. */
	protected static PlatformManager instance = null;
    /** A counter to track number of times start/stop is called.
     * Platform manager will only be stopped when there are no more uses.*/
    protected static AtomicInteger startCounter = new AtomicInteger();

    /**
     * Set once by initPlatform and read without a lock by most getters, so those getters throw
     * NullPointerException if called before create().
     */
    protected Platform<? extends Settings> platform;
    private PlatformHost<? extends Platform<?>> platformHost;
    protected EventManager eventManager = new EventManager();
    /**
     * Replaced wholesale by initPlatform with the maps the host returns, so the empty maps built
     * here only serve before initialization.
     */
    protected Map<String, InternalTransport> channelFactories = new ConcurrentHashMap<String, InternalTransport>();
    protected Map<String, ExternalTransport> channels = new ConcurrentHashMap<String, ExternalTransport>();

	/** Initializes a PlatformManager and returns the instance.  */
	public static PlatformManager create(Settings settings){
		// Locks on the class so that loading the host and installing the singleton happen as one
		// step, together with initialize(), which uses the same lock.
		synchronized (PlatformManager.class) {
			//if the WhisperlinkSDK default implementation is on the classpath, load it!
			PlatformHost<? extends Platform<?>> platHost;
			try {
				@SuppressWarnings("unchecked")
				Class<? extends PlatformHost<? extends Platform<?>>> cls = (Class<? extends PlatformHost<? extends Platform<?>>>) Class.forName(WHISPERLINK_SDK_IMPL);
				Constructor<? extends PlatformHost<? extends Platform<?>>> constructor = cls.getDeclaredConstructor(Settings.class);
				platHost = constructor.newInstance(settings);
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (SecurityException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			} catch (InvocationTargetException e) {
				throw new IllegalArgumentException("Could not load default Whisperlink SDK Implementation.", e);
			}
			// Every reflection failure above is rethrown as IllegalArgumentException with the
			// cause kept, so callers only need to handle one exception type.
			return initialize(platHost);
		}
	}

	/**
	 * A second initialization attempt throws instead of replacing the instance, so create() can
	 * succeed only once per class loader.
	 */
	private static synchronized PlatformManager initialize(PlatformHost<? extends Platform<?>> factory) {
		if (instance != null) {
			throw new InvalidParameterException("Platform already initialized!!");
		}
		// The host builds the manager itself, which means the instance may be a subclass of
		// PlatformManager.
		instance = factory.createRegistry();
		instance.initPlatform(factory);
		return instance;
	}

	/** Returns the singleton PlatformManager instance. */
	public static synchronized PlatformManager getInstance() {
        return peekInstance();
    }

    public static synchronized PlatformManager peekInstance() {
        return instance;
    }

    /**
	 * Gets a module from the platform, or from the platform factory if the
	 * platform does not provide it.
	 * @throws PlatformException If neither the platform nor its factory provides the module.
	 */
	public synchronized  <F extends ServiceFeature> F getModule(Class<F> factory) {
		// The platform's own module wins over the host's feature when both provide the same type.
		if( platform != null && platform.hasModule(factory) ) {
			return platform.getModule(factory);
		}
        else if (platformHost != null && platformHost.hasFeature(factory)) {
            return platformHost.getFeature(factory);
        } 
		else {
			throw new PlatformException();
		}
	}
	
	/**
	 * Returns the device from the discovery platform, with or without the device hierarchy.
	 * 
	 * @param deviceHierarchy True if the device hierarchy should be filled and returned, false if it is not
	 *        necessary.
	 * @return A device object that represents the status of the discovery platform.
	 */
	public Device getStatus(boolean deviceHierarchy) {
		return platform.getStatus(deviceHierarchy);	
	}
	
	/**
	 * Returns an external channel by id if present, or null otherwise.
	 * @param channelNameId
	 * @return
	 */
	public ExternalTransport getChannel(String channelNameId) {
        // Null and empty ids both return null with a warning, instead of reaching
        // ConcurrentHashMap.get, which throws on a null key.
        if (StringUtils.isEmpty(channelNameId)) {
            /* Fail faster */
            Logger.warning("PlatformManager", "Input channel id is null, can't query external channel");
            return null;
        } else {
            return channels.get(channelNameId);
        }
	}
	
	/**
	 * Returns an internal channel factory if present, or null if not present.
	 * @param dest The service destination for the internal channel.
	 * @param channelnameId The id of the channel.
	 * @return
	 */
	public InternalTransport getChannelFactory(DiscoveredService dest, String channelnameId) {
		// Only the id is used for the lookup; dest is ignored. A null id throws
		// NullPointerException from ConcurrentHashMap.
		return channelFactories.get(channelnameId);
	}
	
	/**
	 * Returns a collection of all external transports available.
	 * 
	 * @return
	 */
	public Collection<ExternalTransport> getChannels() {
		// Returns a live view of the map, so later changes to channels show through it.
		return channels.values();
	}

	/**
	 * Runs under the class lock during initialize(). It calls shutdown on the host before asking
	 * it for the platform, and the channel maps are taken from the host for this same platform.
	 */
	protected <T extends Platform<?>> void initPlatform(PlatformHost<T> factory) {
		platformHost = factory;
		platformHost.shutdown();

		T newPlatform = factory.getPlatform();
		platform = newPlatform;

		// The results of these two calls are discarded; only their side effects on the host matter
		// here.
		factory.isSupported();
		factory.isSecure();

		channelFactories = factory.getInternalChannels(newPlatform);
		channels = factory.getChannels(newPlatform);
	}

	/**
	 * Adds a global EventListener for the platform.
	 * @param listener The listener to be attached.
	 */
	public void addEventListener(EventListener listener) {
		eventManager.addListener(listener);
	}

	/**
	 * Notifies transports of network connectivity status.
	 */
	public void onNetworkEvent(NetworkEvent evt) {
		Logger.info("PlatformManager", "onNetworkEvent " + evt.toString());
		for (ExternalTransport ch : channels.values()) {
			ch.onNetworkEvent(evt);
		}
		// Notify all listeners
		eventManager.notifyNetworkEvent(evt);

		// A metric is logged only on connect events, and only after every transport and listener
		// has been notified.
		if( evt.isConnected() ) {
			Logger.recordMetric(null, null, Logger.Metrics.MetricKind.RECORD, 0.0);
		}
	}

	/**
	 * Method to determine if the given constraint is supported by the discovery platform.
	 * 
	 * @param constraint The constraint to test for.
	 * @return True if the discovery platform can handle it, false otherwise.
	 */
	public boolean supports(Device constraint) {
		return platform.supports(constraint);
	}
	
	/**
	 * Returns all the channel factories available.
	 * 
	 * @return
	 */
	public Collection<InternalTransport> getChannelFactories() {
		return this.channelFactories.values();
	}

	/**
	 * Whether the module of the given type is available 
	 * @param factory the module type
	 * @return
	 */
	public synchronized <F extends ServiceFeature> boolean hasModule(Class<F> factory) {
        // Uses the same precedence as getModule: true here means getModule will not throw for this
        // type.
        return (platform != null && platform.hasModule(factory)) ||
            (platformHost != null && platformHost.hasFeature(factory));
	}

	// --- PLATFORM SETTING GETTERS FOLLOW ---
	
	/**
	 * Returns the application name.
	 * @return The application name.
	 */
	public String getAppId() {
        // Returns platform.getAppName() even though the method is named getAppId; getAppName does
        // the reverse.
        return platform.getAppName();
	}

	/**
	 * Returns the application id.
	 * @return The application id.
	 */
	public String getAppName() {
        return platform.getAppId();
	}

	/**
	 * Always throws NullPointerException.
	 */
	public String getVersion() {
		throw null;
	}

	/**
	 * Returns the version of the discovery platform implementation.
	 * @return The version of the discovery platform implementation.
	 */
	public String getPlatformVersion() {
		return platform.getPlatformId();
	}

	public DataStore getDataStore() {
		return platformHost.getSettings();
	}

	public boolean isReady() {
		return platformHost.isReady();
	}

	public void notifyForeground() {
		eventManager.notifyResume();
	}

    /**
     * waitForStart blocks outside the lock, so a slow precondition does not hold up stop() or
     * other synchronized calls.
     */
    public void start() throws TException {
        Logger.info("PlatformManager", "Starting; waiting on platform.waitForStart().");

        // Wait for any preconditions to be available.
        platform.waitForStart();

        // Use "synchronized" to avoid starting the platform twice in a race.
        synchronized (this) {
            // Increment start counter, so we know to tear down if no one else is
            // using the platform.
            final int previous = startCounter.incrementAndGet();

            // If not going from 0 -> 1, the platform has already been started;
            // abort.
            if (previous > 1) {
                // The counter is static, so nested start calls share it across instances; only the
                // first call (0 -> 1) starts anything.
                Logger.info("PlatformManager", "Start request ignored; already started, counter=" + previous);
                return;
            } else {
                Logger.info("PlatformManager", "Starting platform; counter=" + previous);
            }
            // Start main platform.
            platform.start();

            Logger.debug("PlatformManager", "Starting channel factories.");
            // Start channel factories.
            for (InternalTransport k : channelFactories.values()) {
                k.start();
            }

            // Initialize channel consumer.
            Logger.debug("PlatformManager", "Start; initializing consumer.");
            // The consumer is set up after the internal factories start and before the external
            // channels, so channels never start without it. In this class initConsumer always
            // throws, so a subclass has to override it.
            initConsumer();

            // Start channels.
            for (ExternalTransport k : channels.values()) {
                k.start();
            }

            eventManager.notifyStart();

            Logger.info("PlatformManager", "Started.");
        }
    }

	/**
	 * Always throws NullPointerException unless overridden.
	 */
	protected void initConsumer() {
         throw null;
	}

    /**
     * The lifecycle listeners receive onStop on every call, even when the counter shows the
     * platform is still in use or already stopped.
     */
    public synchronized void stop() {
        Logger.recordMetric(null, null, Logger.Metrics.MetricKind.RECORD, 0.0);

        Logger.info("PlatformManager", "Stopping.");

        eventManager.notifyStop();
        // If not going to 0, do nothing else.
        final int counter = startCounter.decrementAndGet();  // from 1 -> 0

        Logger.info("PlatformManager", "Stopping platform manager, counter=" + counter);

        // With two starts, the first stop leaves 1 and returns early; the second reaches 0 and
        // tears down. An extra stop takes the counter back to 0, so the next start and stop pair
        // still starts and stops the platform.
        if (counter >= 1) {
            Logger.info("PlatformManager", "Stop aborted; other components are using the platform object; counter=" + counter);
            return;
        } else if (counter < 0) {
            Logger.info("PlatformManager", "Stop request ignored; already stopped.");
            startCounter.set(0);
            return;
        }

        // Teardown runs in reverse of start: external channels first, then the internal factories,
        // then the platform itself.
        for (ExternalTransport k : channels.values()) {
            k.stop();
        }

        for (InternalTransport k : channelFactories.values()) {
            k.stop();
        }

        // Stop main platform.
        platform.stop();

        Logger.info("PlatformManager", "Stopped.");
    }
}
