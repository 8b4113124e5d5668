/*
 * An immutable record of one error: its trace id, organization, message and stack trace.
 */
package com.garravan.irt.framework.util.trace;

public record Trace(String traceId, String organizationId, String message, String stackTrace) {
}
