package com.garravan.irt.devops.transport.creationprocess.api;

import org.springframework.stereotype.Service;

@Service
public class CreateTransportsProcessApi {
}
