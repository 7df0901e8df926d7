package com.syratec.foundation.db.data;

/**
 * Which replica a connection is taken from; the preferred cases fall back to the other one.
 */
public enum ReadPreference {
    PRIMARY,
    SECONDARY,
    /**
     * Tries the primary first and takes a secondary only as fallback.
     */
    PRIMARY_PREFERRED,
    SECONDARY_PREFERRED
}
