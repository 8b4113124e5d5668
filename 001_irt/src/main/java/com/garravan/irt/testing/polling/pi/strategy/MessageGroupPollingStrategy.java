package com.garravan.irt.testing.polling.pi.strategy;

public interface MessageGroupPollingStrategy {
}
