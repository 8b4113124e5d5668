package com.garravan.irt.testing.messagesending.application.factory;

import org.springframework.stereotype.Component;

@Component
public class SendMessageRequestAdapterFactory {
}
