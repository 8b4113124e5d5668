/*
 * Converts the SOAP reply of an adapter message monitoring lookup into the application's
 * AdapterFrameworkIrtData records, one per AdapterFrameworkData entry and in the same order. Each
 * JAXB-wrapped field is unwrapped with a null guard, and the start and end times are turned from
 * XMLGregorianCalendar into Date, so a missing element becomes a null field instead of an
 * exception.
 */
package com.garravan.irt.testing.polling.pi.utils;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public final class AdapterFrameworkDataUtils {

    /**
     * The private constructor keeps this static helper class from being instantiated.
     */
    private AdapterFrameworkDataUtils() {
    }

    /**
     * Flattens the messages of a lookup of the adapter message monitoring service; an empty or
     * missing list gives an empty result.
     */
    public static List<AdapterFrameworkIrtData> getAfdListFromLookupResult(MessageSearchReturnValue messagesLookupResult) {
        List<AdapterFrameworkIrtData> afdList = new ArrayList<>();
        // The result object, its list element and the list value are checked in turn, because any
        // of the three levels may be absent from the reply.
        if (messagesLookupResult == null || messagesLookupResult.getList() == null || messagesLookupResult.getList().getValue() == null) {
            return afdList;
        }
        for (AdapterFrameworkData adapterFrameworkData : messagesLookupResult.getList().getValue().getAdapterFrameworkData()) {
            MessageInterface messageInterface = value(adapterFrameworkData.getInterface());
            // The interface is stored as namespace and name joined by a pipe: namespace urn:a and
            // name SI_Out give urn:a|SI_Out. A missing namespace or name is printed as the text
            // null by String.format, and a missing interface leaves the field null.
            afdList.add(AdapterFrameworkIrtData.builder()
                .messageId(value(adapterFrameworkData.getMessageID()))
                .messageKey(value(adapterFrameworkData.getMessageKey()))
                .referenceId(value(adapterFrameworkData.getReferenceID()))
                .status(value(adapterFrameworkData.getStatus()))
                .qualityOfService(value(adapterFrameworkData.getQualityOfService()))
                .startTime(toDate(value(adapterFrameworkData.getStartTime())))
                .endTime(toDate(value(adapterFrameworkData.getEndTime())))
                .compressedMessageInterface(messageInterface != null
                    ? String.format("%s|%s", value(messageInterface.getNamespace()), value(messageInterface.getName()))
                    : null)
                .build());
        }
        return afdList;
    }

    private static <T> T value(JAXBElement<T> element) {
        return element != null ? element.getValue() : null;
    }

    private static Date toDate(XMLGregorianCalendar calendar) {
        // The Date is taken from the GregorianCalendar view, so it keeps the instant described by
        // the calendar's own time zone.
        return calendar != null ? calendar.toGregorianCalendar().getTime() : null;
    }
}
