/*
 * Fetches the messaging system properties page of an agent's PI system over HTTP, decodes it as
 * UTF-8 and extracts the staging and logging configuration values with regular expressions. The
 * connection properties come from the agent, and the page path comes from a Spring property that
 * has a default. Either value may be missing from the page; the fetch fails only when both are.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.AgentGlobalConfiguration;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads the global ICO staging and logging configuration from the messaging system properties page
 * of a PI system (the properties messaging.staging.configuration and
 * messaging.logging.configuration).
 */
@Slf4j
@Service
public class AgentGlobalConfigurationService {

    /**
     * After the property name, \W+ skips the non-word characters up to the value, such as quotes,
     * an equals sign or the end of a tag. The captured value then runs until a '<', a quote or
     * whitespace, so messaging.staging.configuration">BI=1;VI=1< captures BI=1;VI=1.
     */
    private static final Pattern STAGING_PATTERN = Pattern.compile("messaging\\.staging\\.configuration\\W+([^<\"\\s]+)");
    private static final Pattern LOGGING_PATTERN = Pattern.compile("messaging\\.logging\\.configuration\\W+([^<\"\\s]+)");

    private final PollingHttpClient pollingHttpClient;
    private final String messagingSystemPropertiesPath;

    public AgentGlobalConfigurationService(
        PollingHttpClient pollingHttpClient,
        @Value("${irt.pro.messaging-system-properties-path:/MessagingSystem/monitor/systemProperties.jsp}") String messagingSystemPropertiesPath
    ) {
        this.pollingHttpClient = pollingHttpClient;
        this.messagingSystemPropertiesPath = messagingSystemPropertiesPath;
    }

    public AgentGlobalConfiguration fetchAgentGlobalConfiguration(Agent agent) {
        String page = new String(
            pollingHttpClient.get(ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent), messagingSystemPropertiesPath),
            StandardCharsets.UTF_8
        );
        String staging = find(STAGING_PATTERN, page);
        String logging = find(LOGGING_PATTERN, page);
        // One value found is enough; the missing one stays null in the returned configuration.
        if (staging == null && logging == null) {
            throw new ApplicationException(String.format("Global staging and logging configuration wasn't found on the messaging system page of agent %s", agent.getSystemId()));
        }
        log.debug("Global ICO configuration of agent {}: staging {}, logging {}", agent.getSystemId(), staging, logging);
        return new AgentGlobalConfiguration(staging, logging);
    }

    private static String find(Pattern pattern, String page) {
        Matcher matcher = pattern.matcher(page);
        // Only the first match on the page is used, and group 1 is the value captured after the
        // property name.
        return matcher.find() ? matcher.group(1) : null;
    }
}
