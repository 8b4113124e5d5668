// Stands in for CommunicationChannelDirection of the maker's PI Integration Directory client library (the direction of a communication channel).
package com.garravan.integration.directory.dto;

public enum CommunicationChannelDirection {
    SENDER,
    RECEIVER
}
