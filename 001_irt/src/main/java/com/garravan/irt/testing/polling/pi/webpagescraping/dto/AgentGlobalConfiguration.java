package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

public class AgentGlobalConfiguration {
}
