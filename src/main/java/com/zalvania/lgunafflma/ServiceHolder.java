/*
 * Lets clients ask by URL whether an item is known or cached, and get its entry or path.
 */
package com.zalvania.lgunafflma;

/**
 * The cache lookups that AudioCacheService offers to its clients.
 */
public interface ServiceHolder {
    boolean hasItem(String url);

    boolean isCached(String url);

    CacheItem getCacheItem(String url);

    String getCachePath(String url);
}
