package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Serializable so that it can be written to the conversion archive as part of the input data.
 */
@Getter
@AllArgsConstructor
public class PayloadEntity implements Serializable {

    private final byte[] payload;

    private final String fileName;
}
