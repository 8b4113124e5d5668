// Stands in for XiMessageData of the maker's com.garravan.commons library (one message of an SAP XI 3.0 multipart message).
package com.garravan.commons.xi;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter(AccessLevel.PACKAGE)
public class XiMessageData {

    private String messageId;

    private String qualityOfService;

    private String senderParty;

    private String senderComponent;

    private String receiverParty;

    private String receiverComponent;

    private String interfaceName;

    private String interfaceNamespace;

    // The main payload (the first payload named in the manifest).
    private byte[] body;

    private List<DynamicProperty> dynamicProperties = new ArrayList<>();

    @Getter
    @AllArgsConstructor
    public static class DynamicProperty {

        private String namespace;

        private String name;

        private String value;
    }
}
