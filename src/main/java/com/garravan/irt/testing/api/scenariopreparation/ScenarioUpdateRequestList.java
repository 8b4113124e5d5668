package com.garravan.irt.testing.api.scenariopreparation;

import java.util.ArrayList;

/**
 * The scenario changes of one request, posted as a JSON array and handed to the scenario
 * preparation route as one body.
 */
public class ScenarioUpdateRequestList extends ArrayList<ScenarioUpdateRequest> {
}
