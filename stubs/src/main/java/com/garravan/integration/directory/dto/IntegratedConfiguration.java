// Stands in for IntegratedConfiguration of the maker's PI Integration Directory client library (an integrated configuration in the form before 7.50).
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegratedConfiguration implements Serializable {

    private MessageHeaderID integratedConfigurationID;

    private InboundProcessing inboundProcessing;



    private List<OutboundProcessing> outboundProcessing = new ArrayList<>();
}
