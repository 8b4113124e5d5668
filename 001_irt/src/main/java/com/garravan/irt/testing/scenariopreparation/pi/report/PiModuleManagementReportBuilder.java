package com.garravan.irt.testing.scenariopreparation.pi.report;

import org.springframework.stereotype.Service;

@Service
public class PiModuleManagementReportBuilder {
}
