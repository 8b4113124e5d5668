package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageInterface {

    private JAXBElement<String> name;
    private JAXBElement<String> namespace;
}
