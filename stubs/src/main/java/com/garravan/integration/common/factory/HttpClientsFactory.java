// Stands in for HttpClientsFactory of the maker's client library: connection settings shared by the outside-system clients.
package com.garravan.integration.common.factory;

import java.net.ProxySelector;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.core5.http.io.SocketConfig;

@Getter
@AllArgsConstructor
public class HttpClientsFactory {

    private final boolean useProxyForConnections;

    // Timeouts in milliseconds.
    private final int connectionRequestTimeout;

    private final int connectTimeout;

    private final int socketTimeout;

    private final String sapAirKey;

    public HttpClient createHttpClient() {
        HttpClientBuilder builder = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout, TimeUnit.MILLISECONDS)
                .build())
            .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                    .setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .setSocketTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                    .build())
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(socketTimeout, TimeUnit.MILLISECONDS).build())
                .build());
        if (useProxyForConnections) {
            builder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        }
        return builder.build();
    }
}
