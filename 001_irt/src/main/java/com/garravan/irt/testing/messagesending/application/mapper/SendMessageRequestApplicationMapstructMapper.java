package com.garravan.irt.testing.messagesending.application.mapper;

public interface SendMessageRequestApplicationMapstructMapper {
}
