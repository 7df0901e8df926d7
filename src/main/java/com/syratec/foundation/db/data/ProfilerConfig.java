package com.syratec.foundation.db.data;

/**
 * Profiling settings of an entity; none are read yet.
 */
public class ProfilerConfig {
}
