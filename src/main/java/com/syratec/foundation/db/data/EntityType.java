package com.syratec.foundation.db.data;

/**
 * The kinds of database that connections are handed out for.
 */
public enum EntityType {
    VCC_MAIN_DB,
    VCC_MAIN_RO,
    /** The replica of the main DB that each customer server holds. */
    VCC_MAIN_CUST_REPLICA,
    /**
     * One per VCC domain, chosen through the domain id of the context.
     */
    CUSTOMER_DB,
    SCC_DB,
    SCC_CUSTOMER_DB
}
