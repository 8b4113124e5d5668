package com.garravan.irt.testing.eventmesh.infrastructure.dto;

public class CreateEventMeshIntegrationObjectRequest {
}
