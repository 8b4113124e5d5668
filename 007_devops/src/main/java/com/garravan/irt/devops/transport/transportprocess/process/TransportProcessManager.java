package com.garravan.irt.devops.transport.transportprocess.process;

import org.springframework.stereotype.Service;

@Service
public class TransportProcessManager {
}
