package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

/**
 * Creates test cases from the messages of an alert, for tickets opened from alerts.
 */
public interface AlertTestCaseCreationServiceFacade {

    /**
     * Returns the test cases it created. The ticket passed is the one opened from the alert.
     */
    List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId);
}
