package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAdapterFrameworkData;

import jakarta.xml.bind.JAXBElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageSearchReturnValue {

    private JAXBElement<ArrayOfAdapterFrameworkData> list;
}
