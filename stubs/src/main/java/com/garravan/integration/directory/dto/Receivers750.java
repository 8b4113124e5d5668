// Stands in for Receivers750 of the maker's PI Integration Directory client library (receiver rules of a 7.50 integrated configuration).
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Receivers750 implements Serializable {

    private List<String> externalReceiverRule = new ArrayList<>();

    private List<ReceiverDeterminationMapping> dynamicReceiverRule = new ArrayList<>();
}
