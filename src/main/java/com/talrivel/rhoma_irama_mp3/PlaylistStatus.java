package com.talrivel.rhoma_irama_mp3;

/**
 * What a PlaylistManager is doing or last did. The managers store the name, so a constant keeps
 * its name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
