package com.garravan.irt.common.model.event;

import lombok.ToString;

// Carries no data: listeners reload the licences when it arrives.
@ToString
public class LicenseCreatedEvent {
}
