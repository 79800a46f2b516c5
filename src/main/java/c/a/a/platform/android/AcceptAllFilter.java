/*
 * Allows every service name; isAllowed never returns false.
 */
package c.a.a.platform.android;

public class AcceptAllFilter implements NameFilter{

    @Override
    public boolean isAllowed(String service) {
        return true;
    }

}
