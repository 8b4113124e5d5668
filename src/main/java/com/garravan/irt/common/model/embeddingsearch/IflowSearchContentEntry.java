/*
 * Groups a normalized description, keyed by group id, agent and organization, with a model name
 * and its list of embeddings; toString leaves out the description but includes the embeddings
 * list.
 */
package com.garravan.irt.common.model.embeddingsearch;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString

public class IflowSearchContentEntry extends AbstractEntity {

    private String groupId;
    private String agentId;
    private String organizationId;

    private String modelName;

    @ToString.Exclude
    private String normalizedDescription;
    private List<IflowSearchContentEmbedding> embeddings;
}
