package com.garravan.irt.testing.scenariopreparation.cpi;

import org.springframework.stereotype.Service;

@Service
public class TestIFlowsDeletionService {
}
