/*
 * Holds a fixed map from sender channel component type to one of the five injected adapters and
 * returns the adapter for a requested type. Lookups are exact and case-sensitive, and a null or
 * unmapped type fails with an ApplicationException.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.CpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.HttpsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.JmsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.ProcessDirectCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.SoapCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.XiCpiMessageAdapter;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Picks the adapter by the component type of the IFlow's sender channel.
 */
@Component
public class MessageAdapterFactory {

    private final Map<String, CpiMessageAdapter> componentTypeToAdapter;

    public MessageAdapterFactory(
        HttpsCpiMessageAdapter httpsCpiMessageAdapter,
        SoapCpiMessageAdapter soapCpiMessageAdapter,
        ProcessDirectCpiMessageAdapter processDirectCpiMessageAdapter,
        JmsCpiMessageAdapter jmsCpiMessageAdapter,
        XiCpiMessageAdapter xiCpiMessageAdapter
    ) {
        // SOAP and IDOC share the SOAP adapter, which posts to the IFlow's /cxf endpoint. Map.of
        // gives an immutable map that rejects duplicate keys when it is built.
        this.componentTypeToAdapter = Map.of(
            "HTTPS", httpsCpiMessageAdapter,
            "SOAP", soapCpiMessageAdapter,
            "IDOC", soapCpiMessageAdapter,
            "ProcessDirect", processDirectCpiMessageAdapter,
            "JMS", jmsCpiMessageAdapter,
            "XI", xiCpiMessageAdapter
        );
    }

    public CpiMessageAdapter getMessageAdapter(String componentType) {
        // The null check comes first because get(null) on a Map.of map throws NullPointerException
        // instead of returning null. E.g. "https" in lower case finds nothing and ends in
        // "...sender adapter https is not supported".
        CpiMessageAdapter adapter = componentType != null ? componentTypeToAdapter.get(componentType) : null;
        if (adapter == null) {
            throw new ApplicationException(String.format("Sending test messages through sender adapter %s is not supported", componentType));
        }
        return adapter;
    }
}
