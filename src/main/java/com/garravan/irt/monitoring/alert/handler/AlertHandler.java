/*
 * Turns a handle request into one stored alert plus one metadata row for the received alert's
 * kind. For the kinds with a payload, it also adds an attachment. Everything runs in one Spring
 * transaction, so an unchecked exception in any insert also rolls back the alert row, provided the
 * call goes through the Spring proxy. The common fields are filled first. Each branch then sets
 * the type, inserts the alert and writes metadata that refers to the alert's id.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ApiManagementAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.MetricAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiRuntimeArtifactReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ProReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores a handle request that passed the duplicate check as an alert of its consumer, with the
 * metadata of its kind. The consumer's rules carry no condition, so the rule of the first step
 * takes the alert.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AlertHandler {

    /**
     * alertDao writes the alert and its attachment links; each metadata DAO serves one alert kind.
     */
    private final AlertDao alertDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final MetricAlertMetadataDao metricAlertMetadataDao;
    private final ApiManagementAlertMetadataDao apiManagementAlertMetadataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    @Transactional
    public Alert store(HandleAlertRequest<?> handleAlertRequest) {
        ReceivedAlert receivedAlert = handleAlertRequest.getReceivedAlert();
        Consumer consumer = handleAlertRequest.getConsumer();

        Alert alert = new Alert();
        alert.setConsumerId(consumer.getId());
        // getRules must not be null; an empty list leaves the alert without a rule id.
        alert.setRuleId(handleAlertRequest.getRules().isEmpty() ? null : handleAlertRequest.getRules().get(0).getId());
        alert.setStatus(AlertStatus.NEW);
        // A received alert with no time of its own is stamped with the moment it is stored.
        alert.setAlertTime(receivedAlert.getAlertTime() != null ? receivedAlert.getAlertTime() : new Date());
        alert.setOrganizationId(consumer.getOrganizationId());
        alert.getDeserializedAdditionalData().setAgentId(consumer.getAgentId());
        alert.getDeserializedAdditionalData().setErrorText(receivedAlert.getErrorText());
        // The agent id and error text are set on the deserialized object, and only this call
        // writes them back into the stored form, so it must follow the setters and precede every
        // insert.
        alert.serializeAdditionalData();

        // Each branch inserts the alert before building its metadata, because the metadata takes
        // alert.getId().
        if (receivedAlert instanceof ProReceivedAlert proReceivedAlert) {
            alert.setType(AlertType.PRO_ALERT);
            alertDao.insert(alert, false);
            proAlertMetadataDao.insert(proAlertMetadata(alert, proReceivedAlert));
            storePayloadAsAttachment(alert, proReceivedAlert.getMessagePayload());
        } else if (receivedAlert instanceof CpiMplReceivedAlert cpiMplReceivedAlert) {
            alert.setType(AlertType.CPI_MESSAGE_ALERT);
            // A message sent again by IRT carries the id of its chain's root alert as correlation id.
            String correlationId = cpiMplReceivedAlert.getMessageProcessingLog().getCorrelationId();
            // The correlation id is kept only when an alert with that id is already stored; for
            // example, "abc" with no alert "abc" leaves the correlation id null.
            alert.setCorrelationId(correlationId != null && alertDao.getById(correlationId) != null ? correlationId : null);
            alertDao.insert(alert, false);
            // The message GUID is stored as the message id, and the integration flow name as the
            // scenario's flow name.
            cpiAlertMetadataDao.insert(cpiAlertMetadata(alert, cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(),
                cpiMplReceivedAlert.getMessageProcessingLog().getIntegrationFlowName()));
        } else if (receivedAlert instanceof CpiRuntimeArtifactReceivedAlert cpiRuntimeArtifactReceivedAlert) {
            alert.setType(AlertType.CPI_SCENARIO_ALERT);
            alertDao.insert(alert, false);
            // A runtime artifact alert has no message, so the message id is null and the
            // artifact's id takes the flow name's place.
            cpiAlertMetadataDao.insert(cpiAlertMetadata(alert, null, cpiRuntimeArtifactReceivedAlert.getRuntimeArtifact().getId()));
        } else if (receivedAlert instanceof CpiMetricReceivedAlert cpiMetricReceivedAlert) {
            alert.setType(AlertType.CPI_METRIC_ALERT);
            alertDao.insert(alert, false);
            MetricAlertMetadata metricAlertMetadata = new MetricAlertMetadata();
            metricAlertMetadata.setAlertId(alert.getId());
            metricAlertMetadata.setMetricSpecId(cpiMetricReceivedAlert.getMetricSpecId());
            metricAlertMetadata.setMetrics(cpiMetricReceivedAlert.getMetrics());
            metricAlertMetadataDao.insert(metricAlertMetadata);
        } else {
            // Every kind not matched above must be an API management alert; any other type makes
            // this cast throw ClassCastException inside the transaction.
            ApiManagementReceivedAlert apiManagementReceivedAlert = (ApiManagementReceivedAlert) receivedAlert;
            alert.setType(AlertType.API_MANAGEMENT_ALERT);
            alertDao.insert(alert, false);
            ApiManagementAlertMetadata apiManagementAlertMetadata = new ApiManagementAlertMetadata();
            apiManagementAlertMetadata.setAlertId(alert.getId());
            apiManagementAlertMetadata.setKeyMapEntryName(apiManagementReceivedAlert.getKeyMapEntryName());
            // getValue must not be null, since four fields are read from it.
            apiManagementAlertMetadata.setApiProxyName(apiManagementReceivedAlert.getValue().getApiProxyName());
            apiManagementAlertMetadata.setRequestUri(apiManagementReceivedAlert.getValue().getRequestUri());
            apiManagementAlertMetadata.setStatusCode(apiManagementReceivedAlert.getValue().getStatusCode());
            apiManagementAlertMetadataDao.insert(apiManagementAlertMetadata);
        }
        log.debug("Alert {} of consumer {} is stored", alert.getId(), consumer.getName());
        return alert;
    }

    /**
     * copyProperties copies only the properties whose names and types match on both sides; the
     * alert id is set afterwards so that no copied value can replace it.
     */
    private static ProAlertMetadata proAlertMetadata(Alert alert, ProReceivedAlert proReceivedAlert) {
        ProAlertMetadata proAlertMetadata = new ProAlertMetadata();
        // The metadata keeps what the received alert holds, under the same names; the payload
        // becomes an attachment instead.
        BeanUtils.copyProperties(proReceivedAlert, proAlertMetadata);
        proAlertMetadata.setAlertId(alert.getId());
        return proAlertMetadata;
    }

    /**
     * The consumer and time come from the already filled alert, so the fallback time from store
     * applies here too. Both metadata parts are present, and the message part stays empty.
     */
    private static CpiAlertMetadata cpiAlertMetadata(Alert alert, String messageId, String integrationFlowName) {
        CpiAlertMetadata cpiAlertMetadata = new CpiAlertMetadata();
        cpiAlertMetadata.setAlertId(alert.getId());
        cpiAlertMetadata.setConsumerId(alert.getConsumerId());
        cpiAlertMetadata.setMessageId(messageId);
        cpiAlertMetadata.setAlertTime(alert.getAlertTime());
        cpiAlertMetadata.setScenarioMetadata(new CpiAlertMetadata.ScenarioMetadata());
        cpiAlertMetadata.getScenarioMetadata().setIntegrationFlowName(integrationFlowName);
        cpiAlertMetadata.setMessageMetadata(new CpiAlertMetadata.MessageMetadata());
        return cpiAlertMetadata;
    }

    // The message payload that the enricher found is kept as the alert's attachment.
    private void storePayloadAsAttachment(Alert alert, byte[] payload) {
        // Without a payload no blob row and no link are written.
        if (payload == null) {
            return;
        }
        BlobStoreEntry attachment = new BlobStoreEntry();
        attachment.setOrganizationId(alert.getOrganizationId());
        attachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
        attachment.setPayload(payload);
        attachment.compressSuppressingIOException();
        // The size is read after the compression step, so it is the length of whatever that step
        // leaves in the payload.
        attachment.setPayloadSize(attachment.getPayload().length);
        attachment.setCreationDate(new Date());
        blobStoreEntryDao.insert(attachment);
        // The link needs the blob's id, so it can only be written after the blob insert.
        alertDao.insertAttachmentLink(alert.getId(), attachment.getId());
    }
}
