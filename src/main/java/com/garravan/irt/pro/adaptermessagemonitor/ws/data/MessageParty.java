package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageParty {

    private JAXBElement<String> name;
}
