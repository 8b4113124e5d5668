package com.garravan.irt.testing.polling.pi.webpagescraping;

import org.springframework.stereotype.Service;

@Service
public class AgentGlobalConfigurationService {
}
