package com.fenbelia.sth;

/**
 * Where a PlaylistManager's last request stands. The managers store it by name() under "STATUS" in
 * their preferences and broadcast the name, so the constant names are the stored format.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
