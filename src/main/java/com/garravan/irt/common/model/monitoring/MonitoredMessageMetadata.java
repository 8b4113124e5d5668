package com.garravan.irt.common.model.monitoring;

import java.io.Serializable;

/**
 * The system-specific data of a monitored message; one subclass per platform.
 */
public abstract class MonitoredMessageMetadata implements Serializable {
}
