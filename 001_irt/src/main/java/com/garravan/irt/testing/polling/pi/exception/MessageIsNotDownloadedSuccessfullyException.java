package com.garravan.irt.testing.polling.pi.exception;

public class MessageIsNotDownloadedSuccessfullyException extends RuntimeException {
}
