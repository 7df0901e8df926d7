package com.syratec.foundation.db.data;

/**
 * Throttling settings of an entity; none are read yet.
 */
public class ThrottleConfig {
}
