package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.xml.bind.JAXBElement;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One message of the adapter engine as the AdapterMessageMonitoringVi web service returns it;
 * elements that may be absent or nil are kept as JAXB elements.
 */
@Getter
@Setter
public class AdapterFrameworkData {

    private JAXBElement<String> messageID;
    private JAXBElement<String> messageKey;
    private JAXBElement<String> referenceID;
    private JAXBElement<String> parentID;
    private JAXBElement<String> direction;
    private JAXBElement<String> qualityOfService;
    private JAXBElement<XMLGregorianCalendar> startTime;
    private JAXBElement<XMLGregorianCalendar> endTime;
    private JAXBElement<String> status;
    private JAXBElement<String> scenarioIdentifier;
    private long timesFailed;
    private JAXBElement<MessageParty> senderParty;
    private JAXBElement<String> senderName;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private JAXBElement<MessageInterface> messageInterface;
    private JAXBElement<MessageParty> receiverParty;
    private JAXBElement<String> receiverName;
    private JAXBElement<BooleanAttribute> restartable;
    private JAXBElement<BooleanAttribute> cancelable;

    public JAXBElement<MessageInterface> getInterface() {
        return messageInterface;
    }

    public void setInterface(JAXBElement<MessageInterface> messageInterface) {
        this.messageInterface = messageInterface;
    }
}
