package com.garravan.irt.devops.transport.apimgmt;

public class ApiManagementTransportUtils {
}
