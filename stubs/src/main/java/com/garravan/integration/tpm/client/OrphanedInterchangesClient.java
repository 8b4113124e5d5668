// Stands in for OrphanedInterchangesClient of the maker's Trading Partner Management client library; orphaned interchanges are <system folder>/tpm/OrphanedInterchange/<id>.json.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.OrphanedInterchange;
import com.garravan.integration.tpm.entity.OrphanedInterchangeRequest;

import java.util.List;

public class OrphanedInterchangesClient extends AbstractTpmClient {

    public OrphanedInterchangesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<OrphanedInterchange> searchOrphanedInterchanges(RequestContext requestContext, OrphanedInterchangeRequest request) {
        return readAll(requestContext, "OrphanedInterchange").stream()
            .map(node -> convert(node, OrphanedInterchange.class))
            .filter(interchange -> BusinessDocumentsClient.startedWithin(interchange.getStartedAt(), request.getLeftBoundDate(), request.getRightBoundDate()))
            .toList();
    }
}
