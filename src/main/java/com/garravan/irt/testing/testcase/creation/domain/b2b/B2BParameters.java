package com.garravan.irt.testing.testcase.creation.domain.b2b;

/**
 * Interchange parameters read from an EDI payload, compared with the data of B2B scenarios.
 */
public record B2BParameters(
    String documentStandard,
    String messageType,
    String messageVersion,
    String senderIdentifier,
    String senderIdentifierQualifier,
    String receiverIdentifier,
    String receiverIdentifierQualifier
) {

    /**
     * Same form as the message value of an inbound B2B scenario, e.g. "ORDERS-D96A".
     */
    public String getDefaultMessage() {
        return "%s-%s".formatted(nullToEmpty(messageType), nullToEmpty(messageVersion));
    }

    /**
     * The sender and receiver identifiers, e.g. "4000001000002-5000001000003".
     */
    public String getDefaultPartner() {
        return "%s-%s".formatted(nullToEmpty(senderIdentifier), nullToEmpty(receiverIdentifier));
    }

    /**
     * Null parts become empty, so the "-" separator is always present, e.g. type "ORDERS" with no
     * version gives "ORDERS-".
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
