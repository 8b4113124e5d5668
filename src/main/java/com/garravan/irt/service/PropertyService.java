/*
 * Reads and writes organization-scoped properties, and sends a test email with the configured mail
 * properties. The single-property reads go through propertyMapper or propertyDao and replace
 * password values with a stub before returning them. addOrUpdate runs in one transaction through
 * batchPropertyMapper. It validates cron and alerts-retention values, splits entries into inserts
 * and updates against the stored names, and encrypts values of properties whose names start with
 * "pwd". testEmail builds a plain-text request with a fixed subject and body, and reports the
 * outcome in a response object instead of throwing.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.monitoring.jobs.AlertsCleanerJob;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.garravan.irt.testing.testcase.result.cleaner.TestingResultsCleanerJob;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class PropertyService implements PropertyServiceFacade {

    /**
     * Values of these property names must be valid Quartz cron expressions after normalization; a
     * blank normalized value is accepted.
     */
    private static final List<String> CRON_EXPRESSION_PROPERTIES = Arrays.asList(
            "schedulerCron",
            TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY,
            AlertsCleanerJob.CRON_EXPRESSION_PROPERTY,
            "resultNotificationCron",
            "supportToolAlertsHandlerTask",
            "supportToolReprocessingTask"
    );

    private static final String EMAIL_SUBJECT = "Test Email from Acme";

    private static final String EMAIL_BODY = "This is a routine test email from Acme to ensure email system communicates correctly.\n\nRegards,\nAcme Team";

    private final PropertyDao propertyDao;
    private final PropertyMapper propertyMapper;
    /**
     * Separate mapper bean selected by qualifier, used by batchUpdate and by every read and write
     * inside addOrUpdate.
     */
    private final PropertyMapper batchPropertyMapper;
    private final UrlEmailManager urlEmailManager;
    private final MailPropertiesService mailPropertiesService;
    private final EmailSender emailSender;

    /**
     * The email sender is created once here from the factory and reused for every test email, and
     * the UrlEmailManager is created directly rather than injected.
     */
    public PropertyService(
            PropertyDao propertyDao,
            PropertyMapper propertyMapper,
            @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
            MailPropertiesService mailPropertiesService,
            EmailSenderFactory emailSenderFactory
    ) {
        this.propertyDao = propertyDao;
        this.propertyMapper = propertyMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.emailSender = emailSenderFactory.createEmailSender();
        this.urlEmailManager = new UrlEmailManager();
        this.mailPropertiesService = mailPropertiesService;
    }

    public Property getByOrganizationIdAndName(String organizationId, String name) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name): {}, {}", organizationId, name);
        // The stub replacement runs after the read, so callers never see the stored password
        // value.
        Property property = propertyMapper.getByOrganizationIdAndName(organizationId, name);
        Property.replacePasswordPropertyByStub(property);
        return property;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name, String defaultValue): {}, {}, {}", organizationId, name, defaultValue);
        // The default value is passed to the DAO together with a false flag, and the result is
        // masked the same way as the other reads.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false);
        Property.replacePasswordPropertyByStub(property);
        return property;
    }

    @Override
    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names) {
        log.debug("#getByOrganizationIdAndNames(String organizationId, List<String> names): {}, {}", organizationId, names);
        List<Property> properties = propertyMapper.getByOrganizationIdAndNames(organizationId, names);
        Property.replacePasswordPropertiesByStub(properties);
        return properties;
    }

    /**
     * Writes the value as given, with no cron validation or password encryption, unlike
     * addOrUpdate.
     */
    public void update(Property property) {
        log.debug("#update(Property property): {}", property);
        propertyMapper.update(property);
    }

    /**
     * Same as update, but through the batch mapper.
     */
    public void batchUpdate(Property property) {
        log.debug("#batchUpdate(Property property): {}", property);
        batchPropertyMapper.update(property);
    }

    public void insert(Property property) {
        log.debug("#insert(Property property): {}", property);
        propertyMapper.insert(property);
    }

    /**
     * Stores the value unchanged, so a "pwd" property inserted this way is not encrypted.
     */
    public void insert(String organizationId, String name, String value) {
        log.debug("#insert(String organizationId, String name, String value): {}, {}, {}", organizationId, name, value);
        Property property = new Property(organizationId, name, value);
        propertyMapper.insert(property);
    }

    @Override
    @Transactional
    public void addOrUpdate(String organizationId, Map<String, String> properties) {
        // only names are logged, values may hold plain passwords
        log.debug("#addOrUpdate(Map<String, String> properties): {}, {}", organizationId, properties.keySet());
        GarravanCipher garravanCipher = GarravanCipher.create();
        List<Property> propertiesToInsert = new ArrayList<>();
        List<Property> propertiesToUpdate = new ArrayList<>();
        // The stored names are read once up front, and membership in this list decides insert
        // versus update for each entry.
        List<String> storedPropertyIds = batchPropertyMapper.getNamesByOrganizationId(organizationId);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String propertyName = property.getKey();
            String propertyValue = property.getValue();
            if (CRON_EXPRESSION_PROPERTIES.contains(propertyName)) {
                // Normalization runs first, so the validity check sees the normalized form, while
                // the error message quotes the raw value.
                String normalizedCronExpression = IrtUtils.normalizeCronExpression(propertyValue);
                if (StringUtils.isNotBlank(normalizedCronExpression) && !CronExpression.isValidExpression(normalizedCronExpression)) {
                    throw new ApplicationException(String.format("'%s' is not valid cron expression", propertyValue));
                }
            }
            // The value is parsed and written back from the parsed config, so it is stored in that
            // re-serialized form; a parse failure propagates out before any write.
            if ("alertsRetentionConfig".equals(propertyName)) {
                AlertsRetentionConfig validatedAlertsRetentionConfig = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(propertyValue);
                propertyValue = AlertsRetentionConfig.toPropertyValue(validatedAlertsRetentionConfig);
            }
            if (!storedPropertyIds.contains(propertyName)) {
                propertiesToInsert.add(Property.create(organizationId, propertyName, propertyValue));
            } else {
                propertiesToUpdate.add(Property.create(organizationId, propertyName, propertyValue));
            }
        }
        log.debug("{} properties are prepared for insert", propertiesToInsert.size());
        for (Property property : propertiesToInsert) {
            // New "pwd" properties are encrypted regardless of content, including blank values.
            if (property.getName().startsWith("pwd")) {
                property.setValue(garravanCipher.encrypt(property.getValue()));
            }
            batchPropertyMapper.insert(property);
        }
        log.debug("{} properties are prepared for update", propertiesToUpdate.size());
        for (Property property : propertiesToUpdate) {
            // For existing "pwd" properties, the value "SECURED" reloads the stored value and
            // writes it back unchanged. A non-blank value is encrypted, and a blank value is
            // stored blank. For example, pwdSmtp="secret" is encrypted, while pwdSmtp="SECURED"
            // keeps its existing ciphertext.
            if (property.getName().startsWith("pwd") && "SECURED".equals(property.getValue())) {
                Property existedProperty = batchPropertyMapper.getByOrganizationIdAndName(organizationId, property.getName());
                property.setValue(existedProperty.getValue());
            } else if (property.getName().startsWith("pwd") && StringUtils.isNotBlank(property.getValue())) {
                property.setValue(garravanCipher.encrypt(property.getValue()));
            }
            log.debug("updating property {}", property);
            batchPropertyMapper.update(property);
        }
    }

    public void deleteByNames(String organizationId, List<String> names) {
        log.debug("#deleteByNames(List<String> names): {}", names);
        propertyMapper.deleteByOrganizationIdAndNames(organizationId, names);
    }

    @Override
    public TestEmailResponseDto testEmail(TestEmailDto testEmailDto, String organizationId) {
        log.debug("#testEmail: testEmailDto={}, organizationId={}", testEmailDto, organizationId);
        TestEmailResponseDto testEmailResponseDto = new TestEmailResponseDto();
        // The mail properties are read outside the try block, so a failure here propagates instead
        // of being reported in the response.
        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, testEmailDto.email());
            emailSender.sendEmail(mailSendRequest);
            log.debug("Email to {} was sent", testEmailDto.email());
            testEmailResponseDto.setSuccess(true);
        } catch (Exception e) {
            log.error(String.format("Can't send email to %s", testEmailDto.email()), e);
            testEmailResponseDto.setErrorMessage(e.getMessage());
            testEmailResponseDto.setSuccess(false);
        }
        return testEmailResponseDto;
    }

    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String emailTo) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(EMAIL_BODY);
        mailSendRequest.setEmailTo(emailTo);
        mailSendRequest.setTypeOfContent("text/plain;charset=UTF-8");
        // The recipient and content type must be set before this line, because the SMTP URL
        // creator is chosen from those two values.
        mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(mailSendRequest.getEmailTo(), mailSendRequest.getTypeOfContent()));
        Map<String, String> headers = new HashMap<>();
        // The subject travels as a header rather than as a field on the request.
        headers.put("subject", EMAIL_SUBJECT);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }
}
