package com.garravan.irt.testing.messagesending.application;

import org.springframework.stereotype.Service;

@Service
public class SendMessageRequestManagementService {
}
