package c.a.a.platform.android;

import c.a.a.platform.ServiceFeature;

/**
 * Returns true when the named service is allowed.
 */
public interface NameFilter extends ServiceFeature {
    /**
     * Filtering function 
     * 
     * @return boolean flag. true means the service is allowed.
     */
    public boolean isAllowed(String service);
}
