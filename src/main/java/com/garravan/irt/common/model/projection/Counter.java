/*
 * Holds one id with its count and turns a list of them into an id-to-count map for lookups.
 */
package com.garravan.irt.common.model.projection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A count per id, as selected by the count queries.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Counter {

    private String id;

    private int count;

    public static Map<String, Integer> toMap(List<Counter> counters) {
        Map<String, Integer> idToCount = new HashMap<>();
        for (Counter counter : counters) {
            // A later entry whose id was already seen overwrites the earlier count, and an empty
            // list gives an empty map.
            idToCount.put(counter.getId(), counter.getCount());
        }
        return idToCount;
    }
}
