package com.garravan.irt.testing.messagesending.application.validator;

import org.springframework.stereotype.Component;

@Component
public class SendMessageRequestValidator {
}
