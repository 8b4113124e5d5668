// Stands in for BusinessDocumentsClient of the maker's Trading Partner Management client library; interchanges are <system folder>/tpm/Interchange/<id>.json, their payloads the files tpm/InterchangePayload/<payload id>.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.ErrorDetails;
import com.garravan.integration.tpm.entity.Interchange;
import com.garravan.integration.tpm.entity.InterchangeRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Besides the fields of Interchange (Id, MonitoringId, StartedAt, InterchangePayloadDataList) an
 * interchange file holds the values InterchangeRequest searches by, under the request's field
 * names in PascalCase (OverallStatus, ProcessingStatus, AgreedSenderIdentiferAtSenderSide, ...,
 * SenderMessageType), and its last error as "ErrorDetails" {ErrorInformation}.
 */
public class BusinessDocumentsClient extends AbstractTpmClient {

    private static final String KIND = "Interchange";

    public BusinessDocumentsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<Interchange> searchInterchanges(RequestContext requestContext, InterchangeRequest request) {
        Map<String, Object> criteria = TPM_JSON.convertValue(request, Map.class);
        return readAll(requestContext, KIND).stream()
            .filter(node -> matches(node, criteria))
            .map(node -> convert(node, Interchange.class))
            .filter(interchange -> startedWithin(interchange.getStartedAt(), request.getLeftBoundDate(), request.getRightBoundDate()))
            .toList();
    }

    public byte[] downloadPayload(RequestContext requestContext, String payloadId) {
        Path payload = folder(requestContext, "InterchangePayload").resolve(payloadId);
        if (payloadId.contains("/") || payloadId.contains("..") || !Files.isRegularFile(payload)) {
            throw new ClientIntegrationException(String.format("Interchange payload %s is not found", payloadId));
        }
        try {
            return Files.readAllBytes(payload);
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot read interchange payload %s", payloadId), ex);
        }
    }

    // An interchange without error gives details without error information.
    public ErrorDetails getLastErrorDetailsByInterchangeId(RequestContext requestContext, String interchangeId) {
        ObjectNode interchange = require(requestContext, KIND, interchangeId);
        return interchange.hasNonNull("ErrorDetails") ? convert(interchange.get("ErrorDetails"), ErrorDetails.class) : new ErrorDetails();
    }

    static boolean startedWithin(Date startedAt, Date leftBoundDate, Date rightBoundDate) {
        return startedAt != null
            && (leftBoundDate == null || !startedAt.before(leftBoundDate))
            && (rightBoundDate == null || !startedAt.after(rightBoundDate));
    }

    // Lists of statuses name the allowed values (OverallStatuses -> OverallStatus); other criteria must be equal.
    private static boolean matches(ObjectNode node, Map<String, Object> criteria) {
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            Object expected = criterion.getValue();
            if (expected == null || criterion.getKey().endsWith("BoundDate")) {
                continue;
            }
            if (expected instanceof List<?> allowed) {
                String field = criterion.getKey().substring(0, criterion.getKey().length() - 1).replace("Statuse", "Status");
                if (!allowed.contains(text(node, field))) {
                    return false;
                }
            } else if (!expected.toString().equals(text(node, criterion.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
