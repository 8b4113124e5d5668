package com.garravan.irt.common.model.devops;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Rules of a landscape that deny transports: the common criteria select the objects the rules
 * apply to, an object matching the allow criteria may be transported, and an object is denied
 * when one matching the deny criteria exists.
 */
@Data
public class TransportDenyingRules implements Serializable {

    /**
     * Each criteria starts non-null with an empty tag list, so rules can be read without null
     * checks.
     */
    private Criteria commonCriteria = new Criteria();

    private Criteria allowIfMatchesCriteria = new Criteria();

    private Criteria denyIfObjectExistsCriteria = new Criteria();

    @Data
    public static class Criteria implements Serializable {

        // Tag names
        private List<String> objectTags = new ArrayList<>();
    }
}
