/*
 * Polling state for one test run; the run is returned as the owner entity. Runtime data gathered
 * while polling goes into an insertion-ordered set, which drops entries that are equal.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunPollingRuntimeData;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public class TestRunPollingRequest extends AbstractEntityPollingRequest {

    private final TestRun testRun;

    // inbound messages and IFlows met while polling this run; merged into the stored test run
    private final Set<TestRunPollingRuntimeData> testRunPollingRuntimeDataSet = new LinkedHashSet<>();

    /**
     * The owner id and start date go to the base class, and the run itself is kept in a final
     * field.
     */
    public TestRunPollingRequest(String ownerGlobalPoolingRequestId, Date startDate, TestRun testRun) {
        super(ownerGlobalPoolingRequestId, startDate);
        this.testRun = testRun;
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return testRun;
    }

    @Override
    public String toString() {
        // Like the recording variant, this prints only the run id and the inherited status and
        // finished flag.
        return "TestRunPollingRequest{testRun.id=" + testRun.getId() + ", status=" + status + ", finished=" + finished + '}';
    }
}
