// Stands in for TradingPartnerDetails of the maker's Trading Partner Management client library (the partner profile objects an agreement uses).
package com.garravan.integration.tpm.entity.agreement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TradingPartnerDetails {

    private IdWrapper idForTradingPartner;

    private IdWrapper idForSystemInstance;

    private IdWrapper idForSenderIdentifier;

    private IdWrapper idForReceiverIdentifier;

    private IdWrapper idForContactPerson;
}
