package com.fenbelia.sth;

/**
 * A screen's side of the cache's status changes.
 */
public interface CacheEventListener {
}
