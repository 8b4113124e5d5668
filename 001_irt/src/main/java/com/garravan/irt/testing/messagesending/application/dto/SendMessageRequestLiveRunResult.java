package com.garravan.irt.testing.messagesending.application.dto;

public class SendMessageRequestLiveRunResult {
}
