package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An API Business Hub artifact downloaded during synchronization and how long the download took.
 */
@Getter
@Setter
@NoArgsConstructor
public class LoadedApiHubObjectResult {

    /**
     * The array is held as given, not copied.
     */
    private byte[] payload;

    private long downloadTime;
}
