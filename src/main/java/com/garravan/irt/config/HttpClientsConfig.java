/*
 * Declares the HttpClientsFactory bean that the Cloud Integration callers ask for by name. Its
 * proxy flag, three timeouts and API key all come from irt.* properties.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientsConfig {

    /**
     * Each value has a default that applies when its property is unset: no proxy, 30000 for the
     * connection-request and connect timeouts, 300000 for the socket timeout, and an empty API
     * key.
     */
    @Bean("httpClientsFactoryForCloudIntegration")
    public HttpClientsFactory httpClientsFactoryForCloudIntegration(
        @Value("${irt.http-client.use-proxy:false}") boolean useProxyForConnections,
        @Value("${irt.http-client.connection-request-timeout:30000}") int connectionRequestTimeout,
        @Value("${irt.http-client.connect-timeout:30000}") int connectTimeout,
        @Value("${irt.http-client.socket-timeout:300000}") int socketTimeout,
        @Value("${irt.sap-api-hub.api-key:}") String sapAirKey
    ) {
        // The arguments are positional, so the order must match the factory constructor: proxy
        // flag, then the three timeouts, then the key.
        return new HttpClientsFactory(useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout, sapAirKey);
    }
}
