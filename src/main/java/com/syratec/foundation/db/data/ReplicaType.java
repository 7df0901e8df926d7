/*
 * Marks a data source as the primary or the secondary replica.
 */
package com.syratec.foundation.db.data;

public enum ReplicaType {
    PRIMARY,
    SECONDARY
}
