/*
 * Serves setting lookups for the platform and keeps a synchronized list of change listeners, each
 * identified by scope, key and listener. get registers any listener it is given through
 * addListener, then reads the value from ServiceLookup using the current platform version. put
 * removes a matching entry from the same list. getKeys turns a JSON settings value into a set of
 * service ids and falls back to a fixed one-element set when the value cannot be parsed.
 */
package plugin.registry;

import android.util.JsonReader;

import c.a.a.platform.DataStore;
import c.a.a.platform.PlatformManager;
import lib.device.sdk.settings.ServiceLookup;
import net.melroro.Logger;
import net.melroro.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RemoteSettingsMonitorImpl implements DataStore {
  /**
   * A prefix added to log lines printed by this instance, built from its hash code.
   */
  private final String logPrefix = Integer.toString(hashCode()) + " ";
  /**
   * One registration; addListener keeps at most one equal entry in the list, so a listener on a
   * given scope and key is stored once.
   */
  private class ListenerEntry {
    private final Scope scope;
    private final String key;
    private final Options listener;
    public ListenerEntry(Scope scope, String key, Options listener) {
      this.scope = scope;
      this.key = key;
      this.listener = listener;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || ListenerEntry.class != obj.getClass()) {
        return false;
      }
      ListenerEntry rhs = (ListenerEntry) obj;
      // Listener and scope compare by reference, while key compares by value, so two distinct
      // listener objects on the same scope and key are separate entries.
      if (listener != rhs.listener) {
        return false;
      } else if (!key.equals(rhs.key)) {
        return false;
      } else if (scope != rhs.scope) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Throws if scope, key or listener is null, so entries need all three set.
      int hc = scope.hashCode() * 31 + key.hashCode();
      return hc * 31 + listener.hashCode();
    }
  }
  private List<ListenerEntry> listeners = new LinkedList<ListenerEntry>();

  @Override
  public String get(Scope scope, String key, String defaultValue, Options listener) {
    if (listener != null) {
      addListener(scope, key, listener);
    }
    return ServiceLookup.lookup(PlatformManager.peekInstance().getPlatformVersion(), scope, key,
        defaultValue);
  }

  @Override
  public Set<String> getKeys(String value) {
    // Rebuilt on every call and returned only when parsing fails.
    final Set<String> DEFAULT_SERVICES = new HashSet<String>();
    DEFAULT_SERVICES.add("amzn.aiv.messaging");

    final Set<String> result = new HashSet<String>();

    // An empty value skips parsing and yields an empty set.
    if (!StringUtils.isEmpty(value)) {
      JsonReader reader = null;
      try {
        reader = new JsonReader(new StringReader(value));
        reader.beginObject();
        // Only a top-level object whose names are all serviceIds is accepted; for example
        // {"serviceIds":["a","b"]} gives {a, b}, while {"x":1} throws and returns the default set.
        while (reader.hasNext()) {
          String name = reader.nextName();
          if (name.equals("serviceIds")) {
            reader.beginArray();
            while (reader.hasNext()) {
              String serviceId = reader.nextString();
              result.add(serviceId);
            }
            reader.endArray();
          } else {
            throw new IllegalArgumentException("Unknown JSON name=" + name);
          }
        }
      } catch (Exception ex) {
        // Warn and fall back to the default services
        Logger.warning("RemoteSettingsMonitorImpl", logPrefix +
            "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE parse error on value=" + value, ex);
        // Ids already collected before the failure are discarded.
        return DEFAULT_SERVICES;
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            // Ignore
          }
        }
      }
    }

    return result;
  }

  @Override
  public void put(Scope scope, String key, Options listener) {
    ListenerEntry le = new ListenerEntry(scope, key, listener);
    synchronized (listeners) {
      // Removes the entry equal to this triple if it is present; addListener never stores
      // duplicates, so one removal clears it.
      listeners.remove(le);
    }
  }

  public void addListener(Scope scope, String key, Options listener) {
    ListenerEntry le = new ListenerEntry(scope, key, listener);
    synchronized (listeners) {
      // The linear scan under the list's lock makes a repeated registration a no-op.
      if (!listeners.contains(le)) {
        listeners.add(le);
      }
    }
  }
}
