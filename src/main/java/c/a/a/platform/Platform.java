package c.a.a.platform;

import lib.link.core.data.Device;

/**
 * Platform represents a generic device platform interface.
 */
public interface Platform<T extends Settings> {
	
	/**
	 * Returns the device from the discovery platform, with or without the device hierarchy.
	 * 
	 * @param deviceHierarchy True if the device hierarchy should be filled and returned, false if it is not
	 *        necessary.
	 * @return A full device object that represents the status of the discovery platform. 
	 */
	public Device getStatus(boolean deviceHierarchy);
	
	/**
	 * Method to determine if the given constraint is supported by the discovery platform.
	 * 
	 * @param constraint The constraint to test for.
	 * @return True if the discovery platform can handle it, false otherwise.
	 */
	public boolean supports(Device constraint);
	
	
	/**
	 * Gets a module running on the platform.
	 * @param factory The module type. 
	 * @return The module instance.
	 */
	public <F extends ServiceFeature> F getModule(Class<F> factory);

	/**
	 * Starts the discovery platform.
	 */
	public void start();
	
	/**
	 * Stops the discovery platform.
	 */
	public void stop();
	
	/** @return The application ID */
	public String getAppName();
	
	/** @return The application Name */
	public String getAppId();
	
	/** @return The Platform id (version)  */
	public String getPlatformId();
	
	/**
	 * Whether the module of the given type is available 
	 * @param type the module type
	 * @return
	 */
	public <F extends ServiceFeature> boolean hasModule(Class<F> type);

	/**
	 * Blocks until startup preconditions are met.
	 */
	public void waitForStart();

}
