package com.garravan.irt.testingtool;

public interface SendMessageRequestSenderServiceFacade {
}
