package jeus.scf.cache;

import java.io.Serializable;

/**
 * Key/value store shared across members; keys and values must be Serializable.
 */
public interface DistributedCache {
    /**
     * Add data mapped to key
     *
     * @param key data's key
     * @param data cache data
     */
    void add(Serializable key, Serializable data);

    /**
     * Get cached data mapped to key
     *
     * @param key data's key
     * @return cached data
     */
    Serializable get(Serializable key);
}
