package com.garravan.irt.testing.messagesending.application;

public interface SendMessageRequestSender {
}
