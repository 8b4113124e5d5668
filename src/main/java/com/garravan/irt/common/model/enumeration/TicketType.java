/*
 * Kinds of ticket: DEVELOPMENT or MIGRATION.
 */
package com.garravan.irt.common.model.enumeration;

public enum TicketType {

    DEVELOPMENT,
    MIGRATION
}
