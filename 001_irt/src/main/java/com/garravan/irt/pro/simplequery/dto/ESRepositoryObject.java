package com.garravan.irt.pro.simplequery.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * An object of the Enterprise Services Repository, identified by name and namespace within its
 * software component version.
 */
@Getter
@Setter
public class ESRepositoryObject extends ProObject {

    private String name;
    private String nameSpace;
}
