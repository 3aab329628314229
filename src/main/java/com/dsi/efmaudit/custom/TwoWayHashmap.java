/*
 * A LinkedHashMap that also keeps a reverse lookup from each value back to its key. put writes to
 * three maps: the private forward and backward maps and the inherited map. getNormal and
 * getSwapped read the private maps, while iteration uses the inherited map in insertion order.
 */
package com.dsi.efmaudit.custom;

import java.util.LinkedHashMap;
import java.util.Map;

public class TwoWayHashmap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 6165492379344325579L;
    private LinkedHashMap<K,V> forward;
    private LinkedHashMap<V,K> backward;


    public TwoWayHashmap() {
        super();
        forward = new LinkedHashMap<K, V>();
        backward = new LinkedHashMap<V, K>();
    }

    /**
     * When two keys share a value, getSwapped returns the key put last. Example: put(a,1),
     * put(b,1), put(a,2) leaves getSwapped(1) as b, because the entry for 1 no longer points to a
     * and is kept.
     */
    @Override
    public V put (final K key, final V value) {
        V oldValue = this.forward.put(key, value);
        // A replaced value no longer leads back to this key.
        if (oldValue != null && key.equals(this.backward.get(oldValue)))
            this.backward.remove(oldValue);
        this.backward.put(value, key);
        return super.put(key, value);
    }

    public synchronized V getNormal(K key){
        return this.forward.get(key);
    }

    public synchronized K getSwapped(V key){
        return this.backward.get(key);
    }


    /**
     * Builds new outer and inner maps, but the V values themselves are shared with the original.
     */
    public static <K1, K2, V> TwoWayHashmap<K1,TwoWayHashmap<K2, V>> deepCopy(TwoWayHashmap<K1,TwoWayHashmap<K2, V>> original) {
        TwoWayHashmap<K1,TwoWayHashmap<K2, V>> copy = new TwoWayHashmap<>();
        for (Map.Entry<K1,TwoWayHashmap<K2, V>> entry : original.entrySet())
        {
            TwoWayHashmap<K2, V> mapcopy = new TwoWayHashmap<K2, V>();

            for (Map.Entry<K2, V> entry2 : entry.getValue().entrySet())
            {
                mapcopy.put(entry2.getKey(), entry2.getValue());
            }

            copy.put(entry.getKey(), mapcopy);
        }
        return copy;
    }

    /**
     * Builds a new map holding the same key and value objects.
     */
    public static <K, V> TwoWayHashmap<K,V> shallowCopy(TwoWayHashmap<K, V> original) {
        TwoWayHashmap<K, V> copy = new TwoWayHashmap<>();
        for (Map.Entry<K, V> entry : original.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }



}
