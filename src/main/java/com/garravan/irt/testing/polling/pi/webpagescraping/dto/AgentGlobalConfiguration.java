package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Global staging and logging configuration of integrated configurations on a PI system, each a
 * list of "stage=value" entries such as "BI=1;VI=1;MS=0".
 */
@Getter
@AllArgsConstructor
public class AgentGlobalConfiguration {

    private String globalIcoStagingConfiguration;
    private String globalIcoLoggingConfiguration;

    /**
     * Brings entries typed by hand to the form the system reports: separated by ";", without
     * blanks, stages in upper case.
     */
    public void normalize() {
        globalIcoStagingConfiguration = normalize(globalIcoStagingConfiguration);
        globalIcoLoggingConfiguration = normalize(globalIcoLoggingConfiguration);
    }

    /**
     * Example: " bi = 1 , vi=1;ms= 0 " gives "BI=1;VI=1;MS=0". Blanks around "=" go first so they
     * don't split an entry. Values keep their case. An entry without "=" is upper-cased whole.
     */
    private static String normalize(String configuration) {
        if (StringUtils.isBlank(configuration)) {
            return null;
        }
        return Arrays.stream(configuration.replaceAll("\\s*=\\s*", "=").split("[;,\\s]+"))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .map(entry -> {
                String[] parts = entry.split("=", 2);
                return parts.length == 2
                    ? parts[0].trim().toUpperCase(Locale.ROOT) + "=" + parts[1].trim()
                    : entry.toUpperCase(Locale.ROOT);
            })
            .collect(Collectors.joining(";"));
    }
}
