/*
 * Serializable Lombok data holder with the predecessor and successor landscape ids of the link to
 * delete.
 */
package com.garravan.irt.devops.landscape.dto.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteBinaryLandscapeLinkRequest implements Serializable {

    private String predecessorLandscapeId;
    private String successorLandscapeId;
}
