// Stands in for DiffReport of the maker's com.garravan.diff library (result of comparing two versions).
package com.garravan.diff.core.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DiffReport {

    private boolean diffExists;

    private List<DiffLine> oldVersion = new ArrayList<>();

    private List<DiffLine> newVersion = new ArrayList<>();
}
