package com.garravan.irt.common.model.enumeration;

public enum TestRunResultStatus {

    NOT_RECEIVED
}
