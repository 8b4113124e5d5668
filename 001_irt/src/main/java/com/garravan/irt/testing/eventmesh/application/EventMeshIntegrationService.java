package com.garravan.irt.testing.eventmesh.application;

import org.springframework.stereotype.Service;

@Service
public class EventMeshIntegrationService {
}
