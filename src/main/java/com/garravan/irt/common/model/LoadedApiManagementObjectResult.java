package com.garravan.irt.common.model;

import com.garravan.irt.common.model.apimanagementobjectmodel.ApiManagementObjectModel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An API Management object downloaded during synchronization and how long the download took.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoadedApiManagementObjectResult {

    /**
     * The all-args constructor takes the model first and the download time second, in field order;
     * reordering the fields changes that constructor.
     */
    private ApiManagementObjectModel apiManagementObjectModel;

    private long downloadTime;
}
