package com.garravan.irt.service.b2b.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to create a system type for the given agent. This class validates none of its fields.
 */
@Getter
@Setter
@ToString
public class CreateSystemTypeRequest {

    private String agentId;
    private String name;
    private String description;
}
