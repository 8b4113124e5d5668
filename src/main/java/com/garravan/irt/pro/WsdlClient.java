/*
 * Builds a WSDL download path from a tracked object's type, external id and software component id,
 * then fetches it with the polling HTTP client using connection properties taken from the agent.
 */
package com.garravan.irt.pro;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Downloads the WSDL that the Enterprise Services Repository generates for a message type or
 * external definition, with all imports resolved.
 */
@Slf4j
@Component
public class WsdlClient {

    private final PollingHttpClient pollingHttpClient;
    /**
     * Base path of the WSDL service, to which the query parameters are added.
     */
    private final String wsdlPath;

    /**
     * The irt.pro.wsdl-path property sets the path, and /rep/wsdl is used when it is absent.
     */
    public WsdlClient(PollingHttpClient pollingHttpClient, @Value("${irt.pro.wsdl-path:/rep/wsdl}") String wsdlPath) {
        this.pollingHttpClient = pollingHttpClient;
        this.wsdlPath = wsdlPath;
    }

    public byte[] downloadWsdl(Agent agent, TrackedObject trackedObject) {
        // The result is the path plus three query parameters, for example
        // "/rep/wsdl?type=T&key=K&swcGuid=G" where T is the enum constant's name. encode()
        // percent-encodes the values so that characters such as spaces or ampersands in the key
        // cannot break the query.
        String pathAndQuery = UriComponentsBuilder.fromPath(wsdlPath)
            .queryParam("type", trackedObject.getObjectType().name())
            .queryParam("key", trackedObject.getExternalId())
            .queryParam("swcGuid", trackedObject.getSwcId())
            .encode()
            .build()
            .toUriString();
        log.debug("#downloadWsdl: {} from {}", trackedObject.getName(), agent.getSystemId());
        // The response body is returned as raw bytes, without parsing or a character set.
        return pollingHttpClient.get(ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent), pathAndQuery);
    }
}
