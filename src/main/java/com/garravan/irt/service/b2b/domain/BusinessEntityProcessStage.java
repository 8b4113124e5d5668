/*
 * These are the stages held in the mutable stage field of a process context.
 */
package com.garravan.irt.service.b2b.domain;

public enum BusinessEntityProcessStage {
    CREATE_BUSINESS_ENTITY,
    DELETE_BUSINESS_ENTITY,
    CREATE_COMMUNICATIONS,
    POST_SYNCHRONIZATION,
    FAILED,
    COMPLETED
}
