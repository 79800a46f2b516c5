/*
 * Chooses and builds Thrift client and server transports for discovered services, using channel
 * factories obtained from PlatformManager.peekInstance(). A client call enters through
 * getTransport or getTransportForApiLevel. For a remote device, that method asks the registrar for
 * connection info and falls back to the caller's device on error. It then sends bridge services to
 * a routed internal transport and everything else to getTransportForConnection. That method picks
 * an internal transport for the local device or a route-based external transport for a remote one,
 * then wraps the result in the secure module's transport or a WhisperLinkTransport. Server-side
 * helpers wrap factory server transports in the same way, and a single shared instance is reached
 * through getInstance.
 */
package app.transport;

import c.a.a.platform.PlatformManager;
import lib.link.core.data.Address;
import lib.link.core.data.ChannelType;
import lib.link.core.data.ConnectionInfo;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import com.app.core.service.DiscoveryContext;
import lib.link.core.data.ServiceType;
import net.melroro.ConnectOptions;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import java.util.Objects;
import net.melroro.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Transport management class.
 */
public class TransportManager
{
  /**
   * Creates TransportManager instance.
   */
  TransportManager()
  {
  }

  /**
   * Only non-null channels whose filter accepts the given string qualify. The TreeSet keeps them
   * in natural order and drops ones that compare equal, so "first" means the least by that order.
   * Returns null for a null filter or when nothing matches.
   */
  private ExternalTransport findChannelForFilter(String filter)
  {
    if (filter == null)
    {
      Logger.verbose("TTransportManager", "Filter is null");
      return null;
    }
    SortedSet<ExternalTransport> eligibleChannels = new TreeSet<ExternalTransport>();
    Collection<ExternalTransport> channels = PlatformManager.peekInstance().getChannels();
    for (ExternalTransport externalChannel : channels)
    {
      Logger.verbose("TTransportManager", "Looking at channel :" + (externalChannel != null ? externalChannel.getChannelId() : "No id"));
      // If channel match.
      if ((externalChannel != null) && (externalChannel.getFilter() != null) &&
          (externalChannel.getFilter().matches(filter)))
      {
        eligibleChannels.add(externalChannel);
      }
    }
    Logger.debug("TTransportManager", "Associated channels size=" + eligibleChannels.size());
    // return the first eligible channel.
    return (eligibleChannels.size() > 0) ? eligibleChannels.iterator().next() : null;
  }

  /**
   * isSecure and associatedId stay false and null on the local branch, so local transports never
   * go through the secure module.
   */
  private TransportResult getTransportForConnection(ConnectionInfo connectionInfo, DiscoveredService service, String channelId, String serviceName, int timeout, int priority, ConnectOptions options, Set<String> blacklist)
    throws TTransportException
  {
    TransportResult result = null;
    Device device = connectionInfo.getDevice();
    boolean isSecure = false;
    String associatedId = null;
    if (isLocalDevice(device))
    {
      Logger.debug("TTransportManager", String.format("Get transport for local device %s", new Object[] { service.getSid() }));
      result = getInternalTransport(service, channelId, timeout, blacklist);
    }
    else
    {
      Logger.debug("TTransportManager", String.format("Get transport for remote device %s", new Object[] { service.getSid() + "; channel:" + channelId }));

      // Create transport.
      isSecure = DeviceUtils.isSecure(service.getSecurity());
      // Create UnSecure/Secure client transport.
      result = getExternalTransportForRoute(device, channelId, timeout, priority, isSecure, blacklist);

      // The associated channel id is looked up only when a remote transport was found, and it
      // stays null unless the options ask for security.
      associatedId = (null == result) ? null : getAssociatedChannelId(options);
    }

    // Here a null transport is reported with the requested channel id rather than returned as
    // null.
    if (result == null) {
      return new TransportResult(null, channelId);
    }

    // Wrap in a WhisperLinkTransport if it is not instance of EncryptedTransport or LegacyTransport.
    ExternalTransport factory = getChannelRegistry().getChannel(result.channelId);
    String myAddress = null;
    // The tracker is the local side. Its route for the chosen channel gives myAddress, which stays
    // null when the factory, the tracker or that route is missing.
    Device myDevice = connectionInfo.getTracker();
    if ((factory != null) && (myDevice != null) &&
        (myDevice.getRoutesSize() > 0) && (myDevice.getRoutes().containsKey(result.channelId))) {
      Address address = myDevice.getRoutes().get(result.channelId);
      myAddress = factory.getAddressId(address);
    }

    TTransport remote = result.transport;
    // EncryptedTransport and LegacyTransport results pass through unwrapped.
    if (isWrappable(remote)) {
      WhisperLinkTransport transport = null;
      // A secure request without the secure module falls through to a plain WhisperLinkTransport
      // rather than failing.
      if ((PlatformManager.peekInstance().hasModule(SecureTransportModule.class)) && (isSecure)) {
        SecureTransportModule module = PlatformManager.peekInstance().getModule(SecureTransportModule.class);
        transport = module.wrapTransport(
          remote, 
          associatedId, 
          service,
          myDevice,
          device, 
          result.channelId, 
          serviceName, 
          connectionInfo.getServiceHash(), 
          connectionInfo.getConnectionVersion(), 
          myAddress, 
          (myDevice != null) ? myDevice.getAccountHint() : null, 
          DeviceUtils.getDeviceUuid(myDevice));
        remote = transport;
      }
      else
      {
        transport = new WhisperLinkTransport(
          remote, 
          associatedId,
          service,
          myDevice,
          device, 
          result.channelId,
          serviceName, 
          connectionInfo.getServiceHash(), 
          connectionInfo.getConnectionVersion(), 
          myAddress,
          (myDevice != null) ? myDevice.getAccountHint() : null, 
          DeviceUtils.getDeviceUuid(myDevice));

        remote = transport;
      }

      // Applies to both wrapper kinds, since both assign to transport.
      if ((options != null) && (options.isVerified()))
      {
        transport.setDirectAppConn(true);
      }
    }
    // The channel id comes from the chosen factory, which can differ from the requested one when a
    // default channel was picked.
    return new TransportResult(remote, result.channelId);
  }

  /**
   * A null channel id makes getInternalTransport use the default channel. The internal transport
   * is then wrapped so it is routed to the given device.
   */
  private TransportResult getBridgeTransport(Device device, DiscoveredService service, int timeout, Set<String> blacklist) {
    TransportResult internalTransport = getInternalTransport(service, null, timeout, blacklist);
    if (internalTransport != null) {
      return new TransportResult(new RoutedTransport(internalTransport.transport, device), internalTransport.channelId);
    }

    // Bridge callers get a result with a null transport and channel id instead of null.
    return new TransportResult(null, null);
  }

  /**
   * The filter string is the options' channel type. Example: insecure or null options skip the
   * lookup and return null.
   */
  private String getAssociatedChannelId(ConnectOptions options)
  {
    String channelId = null;
    if ((options != null) && (options.isSecure()))
    {
      Transport transport = findChannelForFilter(options.getChannelType());
      Logger.debug("TTransportManager", "AssociatedFactory obtained :" + transport);
      channelId = (transport != null) ? transport.getChannelId() : null;
      Logger.debug("TTransportManager", "Associated Id obtained :" + channelId);
    }

    return channelId;
  }

  /**
   * Returns null for an empty input but an empty list when every channel is disabled. Example:
   * three channels with one disabled give a list of two.
   */
  private ArrayList<Transport> filterReadyChannels(Collection<?> readyChannels) {
    ArrayList<Transport> filteredList = new ArrayList(readyChannels.size());

    if (readyChannels.size() > 0) {
      // The unchecked cast means every element must be a Transport, or the loop throws
      // ClassCastException.
      for (Transport factory : (Collection<Transport>)readyChannels) {
        if (factory.isEnabled()) {
          filteredList.add(factory);
        }
      }

      return filteredList;
    }

    return null;
  }

  /**
   * Both the service type and the channel type must be BRIDGE. Objects.equals tolerates null
   * values.
   */
  private boolean isBridgeService(DiscoveredService service) {
    return (Objects.equals(service.getServiceType(), ServiceType.BRIDGE)) &&
      (Objects.equals(service.getChannelType(), ChannelType.BRIDGE));
  }

  /**
   * A null device counts as local, so calls without a device go to internal transports.
   */
  private boolean isLocalDevice(Device device) {
    return (device == null) || (DeviceUtils.isLocalDevice(device));
  }

  /**
   * device is dereferenced, so callers must pass a non-null one.
   */
  private boolean hasRouteToChannel(Device device, ExternalTransport channel) {
    return (channel != null) && (device.getRoutes().get(channel.getChannelId()) != null);
  }

  /**
   * The null check comes first, so the later checks can call methods on channel.
   */
  private boolean isUsableExternalChannel(Device device, ExternalTransport channel, Set<String> blacklist) {
    return 
      (channel != null) && 
      (channel.isConnected()) && 
      (!isExcludedChannel(channel, blacklist)) && 
      (hasRouteToChannel(device, channel));
  }

  /**
   * A null blacklist excludes nothing.
   */
  private static boolean isExcludedChannel(Transport channel, Set<String> blacklist) {
    return (blacklist != null) && (blacklist.contains(channel.getChannelId()));
  }

  private boolean isUsableInternalChannel(InternalTransport channel, Set<String> blacklist) {
    return (channel != null) && (channel.isEnabled()) && (!isExcludedChannel(channel, blacklist));
  }

  private boolean isWrappable(TTransport transport) {
    return (!(transport instanceof EncryptedTransport)) && (!(transport instanceof LegacyTransport));
  }

  /**
   * Picks the secure or the plain server transport of the named channel. Throws when the channel
   * is unknown.
   */
  private TServerTransport getDelegateServerTransport(String channelId, boolean isSecure)
    throws TTransportException
  {
    ExternalTransport factory = getExternalFactory(channelId);
    if (factory == null) {
      throw new TTransportException("Failed to get external communication factory for channel: " + channelId);
    }

    return isSecure ? 
      factory.getSecureServerTransport() : 
      factory.getServerTransport();
  }

  /**
   * Null-safe: a null device or an empty route map means no route.
   */
  private boolean hasRoute(Device device, String channelId)
  {
    return (device != null) && (device.getRoutesSize() != 0) && (device.getRoutes().containsKey(channelId));
  }

  /**
   * The platform's version string serves as the default internal channel id.
   */
  private String getDefaultChannelId() {
    return PlatformManager.peekInstance().getVersion();
  }

  /**
   * Returns instance of transport manager.
   *
   * @return instance of transport manager.
   */
  public static TransportManager getInstance()
  {
    return InstanceHolder.getInstance();
  }

  ExternalTransport getExternalTransportForChannel(Device device, String channelId)
  {
    ExternalTransport result = null;
    // Without a channel id or a route for it there is no transport.
    if ((StringUtils.isBlank(channelId)) || (!hasRoute(device, channelId))) {
      return null;
    }
    Logger.debug("TTransportManager", "Getting external transport for channel:" + channelId);

    // Only blank ids and missing routes are screened here. Connection state and the blacklist are
    // checked only on the getExternalChannels path.
    result = getChannelRegistry().getChannel(channelId);

    return result;
  }

  ExternalTransport getExternalTransportOrDefault(Device device, String channelId, Set<String> blacklist)
  {
    // If device is null.
    if (device == null) {
      return null;
    }
    // If channel id is specified, look up that channel.
    if (!StringUtils.isBlank(channelId)) {
      return getExternalTransportForChannel(device, channelId);
    }
    // Channel id is blank: take the first usable channel of the device.
    Set<ExternalTransport> channels = getExternalChannels(device, blacklist);
    // Returns the first element in the sorted set's order, or falls through when the set is empty.
    for (ExternalTransport channel : channels) {
      return channel;
    }
    // No matching entry found so far then return null.
    return null;
  }

  /**
   * Retrieves factory for specified channel id, if exists.
   *
   * @param channelId Channel id for which factory to be obtained.
   *
   * @return Factory instance for specified invocation.
   */
  public ExternalTransport getExternalFactory(String channelId)
  {
    return PlatformManager.peekInstance().getChannel(channelId);
  }

  InternalTransport getInternalChannelFactory(DiscoveredService service, String channelId)
  {
    // A blank channel id falls back to the default channel.
    return getChannelRegistry().getChannelFactory(service, StringUtils.isBlank(channelId) ? getDefaultChannelId() : channelId);
  }

  InternalTransport getInternalFactoryOrDefault(DiscoveredService service, String channelId, Set<String> blacklist)
  {
    // An explicit factory is returned even if it is disabled or blacklisted. Only the fallback set
    // is filtered.
    InternalTransport factory = getInternalChannelFactory(service, channelId);
    if (factory != null) {
      return factory;
    }
    // Fall back to the first usable internal channel.
    Set<InternalTransport> channels = getInternalChannels(blacklist);
    for (InternalTransport channel : channels) {
      return channel;
    }
    return null;
  }

  /**
   * A negative timeout is clamped to 0. Returns null only when no factory is found, and the
   * transport the factory returns is not checked for null.
   */
  protected TransportResult getInternalTransport(DiscoveredService service, String channelId, int timeout, Set<String> blacklist)
  {
    InternalTransport factory = getInternalFactoryOrDefault(service, channelId, blacklist);
    if (factory == null) {
      Logger.error("TTransportManager", "Unable to get internal transport, channel factory is null");
      return null;
    }
    String sid = service.getSid();
    TTransport transport;
    if (DeviceUtils.isBridge(service.getSecurity()))
      transport = factory.getBridgeClientTransport(sid, (timeout < 0) ? 0 : timeout);
    else {
      transport = factory.getClientTransport(sid, (timeout < 0) ? 0 : timeout);
    }
    return new TransportResult(transport, factory.getChannelId());
  }

  /**
   * Retrieves client-server layer for specified channel id and device.
   *
   * @param device Device for which client-server layer to be obtained.
   * @param channelId Channel id for which client-server layer to be obtained.
   * @param options Connection options for which factory to be obtained.
   *
   * @return Transport and its channel id for specified invocation.
   *
   * @throws TTransportException if error occurred while obtaining transport.
   */
  public TransportResult getTransport(Device device, DiscoveredService service, String channelId, String serviceName, int timeout, ConnectOptions options, Set<String> blacklist)
    throws TTransportException
  {
    return getTransportForApiLevel(device, service, channelId, serviceName, timeout, options, blacklist, ApiLevel.API_LEVEL1);
  }

  public TransportResult getTransportForApiLevel(Device device, DiscoveredService service, String channelId, String serviceName, int timeout, ConnectOptions options, Set<String> blacklist, ApiLevel apiLevel)
    throws TTransportException
  {
    Device remoteDevice = device;
    ConnectionInfo connectionInfo = null;
    if ((remoteDevice != null) && (!DeviceUtils.isLocalDevice(device))) {
      ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager = null;
      try {
        manager = DeviceUtils.getRegistryConnection();
        DiscoveryContext.Iface registrar = manager.getClient();
        // The API level selects which registrar call supplies the connection info.
        if (apiLevel == ApiLevel.API_LEVEL1)
          connectionInfo = registrar.getConnectionInfo(device.getUuid());
        else if (apiLevel == ApiLevel.API_LEVEL2) {
          connectionInfo = registrar.getConnectionInfoV2(device.getUuid());
        }
      }
      catch (TException re)
      {
        Logger.error("TTransportManager", "Exception when trying to get ConnectionInfo from Registrar. Using the default device passed in. Exception :" + re.getMessage());

        // If the registrar fails, the connection info is built from the local device as tracker
        // and the caller's device.
        connectionInfo = new ConnectionInfo();
        connectionInfo.setTracker(DeviceUtils.getLocalDevice(true));

        connectionInfo.setDevice(device);
      }
      finally
      {
        // The registry connection is closed whether or not the lookup succeeded.
        if (manager != null) {
          manager.close();
        }
      }

      Device deviceFromConnectionInfo = connectionInfo.getDevice();

      // The registrar's device is used only if it has routes and either no channel was requested
      // or it has a route for the requested channel. Example: a request for channel x when the
      // registrar's device only routes y keeps the caller's device.
      if ((deviceFromConnectionInfo != null) && (deviceFromConnectionInfo.getRoutesSize() != 0) && ((StringUtils.isBlank(channelId)) || (deviceFromConnectionInfo.getRoutes().containsKey(channelId)))) {
        remoteDevice = deviceFromConnectionInfo;
      } else {
        connectionInfo.setDevice(device);
      }

      if ((options != null) && (options.getTracker() != null)) {
        Device deviceInConnectionInfo = connectionInfo.getDevice();

        Address tracker = options.getTracker();
        // This changes the route map of the device held by the connection info, so the tracker
        // address given in the options is used as the route for that channel.
        deviceInConnectionInfo.getRoutes().put(channelId, tracker);
      }
    }
    else
    {
      // For a local or null device, the tracker and the target device are both the local device.
      connectionInfo = new ConnectionInfo();
      connectionInfo.setTracker(DeviceUtils.getLocalDevice(true));

      connectionInfo.setDevice(connectionInfo.getTracker());
    }

    // Bridge services bypass wrapping and use the device chosen above.
    if (isBridgeService(service)) {
      Logger.debug("TTransportManager", String.format("Get transport for bridge service %s", new Object[] { service.getSid() }));
      return getBridgeTransport(remoteDevice, service, timeout, blacklist);
    }

    // Without options, the timeout is passed as the priority, which later becomes the retry count.
    return getTransportForConnection(connectionInfo, service, channelId, serviceName, timeout, (options == null) ? timeout : options.getPriority(), options, blacklist);
  }

  protected TransportResult getExternalTransportForRoute(Device device, String channelId, int timeout, int priority, boolean isSecure, Set<String> blacklist)
    throws TTransportException
  {
    TTransport transport;
    if ((device == null) || (device.getRoutesSize() == 0)) {
      Logger.error("TTransportManager", new StringBuilder().append("Unable to get external transport, device or routes is null, channel=").append(channelId).toString());
      return null;
    }

    ExternalTransport factory = getExternalTransportOrDefault(device, channelId, blacklist);
    if (factory == null) {
      Logger.error("TTransportManager", new StringBuilder().append("Unable to get external transport, channel factory is null, channel=").append(channelId).toString());
      return null;
    }

    // The route is looked up under the chosen factory's channel id, since a default factory may
    // belong to a different channel than the one requested.
    Address routeInfo = device.getRoutes().get(factory.getChannelId());
    if (routeInfo == null) {
      Logger.error("TTransportManager", new StringBuilder().append("Unable to get external transport, route info null, channel=").append(channelId).toString());
      return null;
    }

    // Both branches build identical parameters, with the timeout clamped to at least 0 and a
    // negative priority giving 0 retries. They differ only in choosing the secure or the plain
    // factory method.
    if (isSecure) {
      RouteParams.Builder routeParams = new RouteParams.Builder();
      routeParams.setAddress(routeInfo);
      routeParams.setTimeout((timeout < 0) ? 0 : timeout);
      routeParams.setRetries((priority >= 0) ? priority : 0);
      transport = factory.getSecureFactory(routeParams.build());
    }
    else {
      RouteParams.Builder routeParams = new RouteParams.Builder();
      routeParams.setAddress(routeInfo);
      routeParams.setTimeout((timeout < 0) ? 0 : timeout);
      routeParams.setRetries((priority >= 0) ? priority : 0);
      transport = factory.getPlainFactory(routeParams.build());
    }

    return new TransportResult(transport, factory.getChannelId());
  }

  /**
   * Walks the device's route keys and keeps the registered channels that are connected, not
   * blacklisted and routed. The result is sorted by the channels' natural order.
   */
  Set<ExternalTransport> getExternalChannels(Device device, Set<String> blacklist)
  {
    SortedSet<ExternalTransport> readyChannels = new TreeSet();
    // Fill ready channels
    if ((device != null) && (device.getRoutesSize() != 0)) {
      // Get ordered channels.
      Set<String> channels = device.getRoutes().keySet();

      for (String channelId : channels) {
        // Get channel from channel factories.
        ExternalTransport channel = getChannelRegistry().getChannel(channelId);

        Logger.debug("TTransportManager", new StringBuilder().append("Getting external transport for channel:").append(channelId).append(": Channel connected? :").append(channel == null ? false : channel.isConnected()).append(": ext channel :").append(channel).toString());

        if (isUsableExternalChannel(device, channel, blacklist)) {
          readyChannels.add(channel);
        }
      }
    }
    return readyChannels;
  }

  /**
   * Keeps every registered factory that is enabled and not blacklisted, in natural sort order.
   */
  Set<InternalTransport> getInternalChannels(Set<String> blacklist)
  {
    SortedSet<InternalTransport> readyChannels = new TreeSet();

    for (InternalTransport factory : getChannelRegistry().getChannelFactories()) {
      if (isUsableInternalChannel(factory, blacklist)) {
        readyChannels.add(factory);
      }
    }
    return readyChannels;
  }

  /**
   * Bridge services get a BridgeTransport around the server transport. ProxyTransport and
   * ServerTransport results are returned unwrapped; other results get the secure wrapper or a
   * ServiceRouter. A secure service throws when the secure module is missing.
   */
  public TServerTransport createTransport(DiscoveredService service, InternalTransport factory, int timeout)
    throws TTransportException
  {
    TServerTransport transport;
    // Bridge security chooses the bridge server transport. Other services may still get a
    // BridgeTransport wrapper below if both their service type and channel type are BRIDGE.
    if (DeviceUtils.isBridge(service.security))
      transport = factory.getBridgeServerTransport(service.sid, (timeout < 0) ? 0 : timeout);
    else {
      transport = factory.getServerTransport(service.sid, (timeout < 0) ? 0 : timeout);

      if (isBridgeService(service)) {
        transport = new BridgeTransport(transport);
      }
    }

    // ProxyTransport and ServerTransport results return unwrapped.
    if (((transport instanceof ProxyTransport)) || ((transport instanceof ServerTransport)))
    {
      // Returned without a further wrapper.
    }
    else if (DeviceUtils.isSecure(service.getSecurity()))
    {
      if (!PlatformManager.peekInstance().hasModule(SecureTransportModule.class)) {
        throw new TTransportException("Secure Transport not supported");
      }

      SecureTransportModule module = PlatformManager.peekInstance().getModule(SecureTransportModule.class);


      transport = module.wrapServerTransport(transport, null, factory.getChannelId(), true, true);
    }
    else {
      transport = new ServiceRouter(transport, factory.getChannelId(), true, true);
    }

    return transport;
  }

  public final TServerTransport getExternalServerTransport(String channelId, boolean isSecure)
    throws TTransportException
  {
    TServerTransport delegate = getDelegateServerTransport(channelId, isSecure);
    // The helper throws only when the factory is missing, so a factory that returns a null server
    // transport is caught here.
    if (delegate == null) {
      throw new TTransportException("Failed to get delegate external server transport for channel: " + channelId);
    }

    TServerTransport remote = null;
    if (isSecure) {
      if (!PlatformManager.peekInstance().hasModule(SecureTransportModule.class)) {
        throw new TTransportException("Failed to get the external server transport");
      }
      SecureTransportModule module = PlatformManager.peekInstance().getModule(SecureTransportModule.class);


      remote = module.wrapServerTransport(delegate, null, channelId, false, false);
    }
    else
    {
      remote = new ServiceRouter(delegate, channelId);
    }

    return remote;
  }

  /**
   * Route transport with no timeout and no retries over the channel's address for the given
   * connection info.
   */
  public TTransport getRouteTransport(String channelId, String connectionInfo)
    throws TTransportException
  {
    ExternalTransport transport = PlatformManager.peekInstance().getChannel(channelId);
    if (transport == null) {
      throw new TTransportException("Could not find factory for channel :" + channelId);
    }

    // The channel turns the connection info string into the address the route transport connects
    // to.
    Address address = transport.getAddress(connectionInfo);

    Logger.debug("TTransportManager", "Route obtained from channel :" + channelId + " is :" + address);

    TTransport routeTransport = null;

    RouteParams.Builder routeParams = new RouteParams.Builder();
    routeParams.setAddress(address);
    routeParams.setTimeout(0);
    routeParams.setRetries(0);
    routeTransport = transport.getPlainFactory(routeParams.build());
    if (routeTransport == null) {
      throw new TTransportException("Could not create transport for channel :" + channelId);
    }

    return routeTransport;
  }

  /**
   * Retrieves all channel factories available for use.
   *
   * @return Array of channel factories.
   */
  public ExternalTransport[] getExternalFactories()
  {
    // Get ready channels.
    ArrayList<Transport> readyChannels = filterReadyChannels(PlatformManager.peekInstance().getChannels());
    // If ready channels are available.
    if (readyChannels == null) {
      return null;
    }
    // Create an array of channels.
    ExternalTransport[] factories = new ExternalTransport[readyChannels.size()];
    // The array is sized exactly, so toArray fills it in place.
    readyChannels.toArray(factories);
    // return factories.
    return factories;
  }

  /**
   * Returns InternalTransport for the specified channel id and default for other protocol level params
   * @param channelId Channel id of the factory.
   * @return InternalTransport
   */
  public InternalTransport getInternalFactory(String channelId)
  {
    // No service is passed, so the platform lookup gets null for it.
    return PlatformManager.peekInstance().getChannelFactory(null, channelId);
  }

  public InternalTransport[] getInternalFactories()
  {
    ArrayList<Transport> channels = filterReadyChannels(PlatformManager.peekInstance().getChannelFactories());

    if (channels == null) {
      return null;
    }

    InternalTransport[] factories = new InternalTransport[channels.size()];
    channels.toArray(factories);

    return factories;
  }

  /**
   * Most registry lookups go through this method. Some methods call PlatformManager.peekInstance()
   * directly instead.
   */
  PlatformManager getChannelRegistry()
  {
    return PlatformManager.peekInstance();
  }

  public TransportResult createClientTransport(String channelId)
    throws TTransportException
  {
    ExternalTransport transport = PlatformManager.peekInstance().getChannel(channelId);
    if (transport == null) {
      throw new TTransportException("Could not find factory for channel :" + channelId);
    }

    // No address is set here, unlike getRouteTransport.
    RouteParams.Builder routeParams = new RouteParams.Builder();
    routeParams.setTimeout(0);
    routeParams.setRetries(0);
    TTransport clientTransport = transport.getPlainFactory(routeParams.build());
    if (clientTransport == null) {
      throw new TTransportException("Could not create transport for channel :" + channelId);
    }

    // open throws TTransportException on failure, so getConnectionInfo is only queried for an open
    // transport.
    clientTransport.open();

    String connectionInfo = transport.getConnectionInfo(clientTransport);
    if (null == connectionInfo) {
      throw new TTransportException("Could not create connection info for channel :" + channelId);
    }

    return new TransportResult(clientTransport, channelId, connectionInfo);
  }

  /**
   * The holder class is initialised on the first call to getInstance, and JVM class initialisation
   * creates exactly one instance.
   */
  private static class InstanceHolder
  {
    private static final TransportManager instance = new TransportManager();

    public static TransportManager getInstance() { return instance; }
  }

  /**
   * transport can be null when no route or factory was found. connectionInfo is set only by
   * createClientTransport.
   */
  public static class TransportResult
  {
    public final TTransport transport;
    public final String channelId;
    public final String connectionInfo;

    public TransportResult(TTransport transport, String channelId)
    {
      this(transport, channelId, null);
    }

    public TransportResult(TTransport transport, String channelId, String connectionInfo)
    {
      this.transport = transport;
      this.channelId = channelId;
      this.connectionInfo = connectionInfo;
    }
  }

  /**
   * Only these two values pick a registrar call in getTransportForApiLevel.
   */
  public static enum ApiLevel
  {
    API_LEVEL1, API_LEVEL2;
  }
}
