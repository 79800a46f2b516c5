/*
 * Stores maps from type to object; register admits a map only when every value is an instance of
 * its key, and getAll collects each map's value for one type, oldest first.
 */
package c.a.a.platform;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ComponentRegistry {
    private List<Map<Class<?>, Object>> modules = new LinkedList<Map<Class<?>, Object>>();
    
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(Class<T> cls) {
        List<T> all = new LinkedList<T>();
        for (Map<Class<?>, Object> m : modules) {
            if (m.containsKey(cls)) {
                all.add((T)m.get(cls));
            }
        }
        return all;
    }        
    
    public void register(Map<Class<?>, Object> keyValues) {
        for (Map.Entry<Class<?>, Object> e : keyValues.entrySet()) {
            // A single mismatch rejects the whole map before anything is added.
            if (!e.getKey().isAssignableFrom(e.getValue().getClass())) {
                throw new IllegalArgumentException("Factory "+e.getValue().toString()+" not of type "+e.getKey().toString());
            }
        }
        modules.add(keyValues);
    }
}
