/*
 * Maps each key to a list of distinct values and backs the observer registry. put creates the list
 * on first use and skips values the list already holds, as judged by equals. The lookups and the
 * keySet, values and entrySet views return the internal map's own objects, so changes made through
 * them change this map. Removing values leaves their keys in place, even with empty lists.
 */
package com.video.chat.util.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * Map<Key, Value> ----> Map<Key, List(Values)>
 *
 * @param <K> 必需要重写 hashCode 和 equals 函数
 * @param <V> 必需要重写 hashCode 和 equals 函数
 */
public class OneToManyHashMap<K, V> {

    private final HashMap<K, ArrayList<V>> mMap;

    public OneToManyHashMap() {
        // Starts with a capacity of 8 and grows as HashMap does.
        mMap = new HashMap<K, ArrayList<V>>(8);
    }

    public void put(K key, V value) {
        ArrayList<V> values = mMap.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            mMap.put(key, values);
        }
        // A linear equals scan, so each put costs time in proportion to the list length.
        if (!values.contains(value))
            values.add(value);
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }

    /**
     * Returns the stored list itself, or null for an unknown key; callers that iterate it while
     * the map changes must copy it first.
     */
    public ArrayList<V> get(K key) {
        return mMap.get(key);
    }

    public boolean containsValue(V value) {
        Collection<ArrayList<V>> values = mMap.values();
        for (ArrayList<V> list : values) {
            if (list.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return mMap.size();
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public void clear() {
        mMap.clear();
    }

    public ArrayList<V> remove(K key) {
        return mMap.remove(key);
    }

    /**
     * Leaves an empty list under the key, so containsKey stays true and size still counts the key.
     */
    public void remove(K key, V value) {
        ArrayList<V> list = mMap.get(key);
        if (list != null) {
            list.remove(value);
        }
    }

    /**
     * Removes at most one equal element per list, which is enough because put never stores
     * duplicates; emptied keys remain in the map.
     */
    public void removeValue(V value) {
        Collection<ArrayList<V>> values = mMap.values();
        for (ArrayList<V> list : values) {
            list.remove(value);
        }
    }

    public Set<K> keySet() {
        return mMap.keySet();
    }

    public Collection<ArrayList<V>> values() {
        return mMap.values();
    }

    public Set<Map.Entry<K, ArrayList<V>>> entrySet() {
        return mMap.entrySet();
    }
}
