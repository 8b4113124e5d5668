/*
 * Reverts a PI Integration Directory change list by posting one SOAP request, which carries the
 * change list id, to the change list service path through the polling HTTP client.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Change lists of the PI Integration Directory, handled through its ChangeListService.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ChangeListManager {

    static final String CHANGE_LIST_SERVICE_PATH = "/ChangeListService/HTTPBasicAuth";

    private final PollingHttpClient pollingHttpClient;

    public void revertChangeList(ChangeListHolder changeListHolder, ConnectionProperties connectionProperties) {
        // The id is XML-escaped before it goes into the body, so characters such as < or & cannot
        // break the request document.
        String body = String.format(
            "<ns:ChangeListRevertRequest xmlns:ns=\"http://sap.com/xi/BASIS\"><ChangeListID>%s</ChangeListID></ns:ChangeListRevertRequest>",
            PollingHttpClient.escapeXml(changeListHolder.getChangeListID().getChangeListID())
        );
        pollingHttpClient.postSoap(connectionProperties, CHANGE_LIST_SERVICE_PATH, "http://sap.com/xi/BASIS/ChangeListService/revert", body);
        // Logged only after postSoap has returned without throwing.
        log.debug("Change list {} is reverted", changeListHolder.getChangeListID());
    }
}
