package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One received alert with the consumer that found it and the consumer's enabled rules, in step
 * order.
 */
@Data
@AllArgsConstructor
public class HandleAlertRequest<T extends ReceivedAlert> implements Serializable {

    /**
     * The bound is ReceivedAlert, which is Serializable, so the request serializes whenever
     * consumer and rules do.
     */
    private T receivedAlert;
    private Consumer consumer;
    private List<Rule> rules;
}
