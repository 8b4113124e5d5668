// Stands in for CustomTagsConfigurationClient of the maker's Cloud Integration client library; the program only hands it on, so it has no calls of its own.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

public class CustomTagsConfigurationClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CustomTagsConfigurationClient(HttpClientsFactory httpClientsFactory) {
    }
}
