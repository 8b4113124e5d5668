package com.garravan.irt.testing.rest;

public abstract class AbstractIntegrationObjectController {
}
