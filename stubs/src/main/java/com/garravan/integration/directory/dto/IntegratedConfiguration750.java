// Stands in for IntegratedConfiguration750 of the maker's PI Integration Directory client library (an integrated configuration in the 7.50 form).
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegratedConfiguration750 implements Serializable {

    private MessageHeaderID integratedConfigurationID;

    private InboundProcessing inboundProcessing;

    private Receivers750 receivers;


    private List<OutboundProcessing> outboundProcessing = new ArrayList<>();
}
