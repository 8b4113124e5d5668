// Stands in for BinaryParameterCreationRequest, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.partner_directory;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinaryParameterCreationRequest {

    private String id;

    private String pid;

    private byte[] value;

    private String contentType;

    // The program also hands the value over as text; it is sent as its UTF-8 bytes.
    public BinaryParameterCreationRequest(String id, String pid, String value, String contentType) {
        this(id, pid, toBytes(value), contentType);
    }

    private static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
