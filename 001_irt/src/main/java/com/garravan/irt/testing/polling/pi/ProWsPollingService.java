package com.garravan.irt.testing.polling.pi;

import org.springframework.stereotype.Service;

@Service
public class ProWsPollingService {
}
