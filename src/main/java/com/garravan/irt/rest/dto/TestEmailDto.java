/*
 * Holds one e-mail address, the only field of a test-mail request.
 */
package com.garravan.irt.rest.dto;

public record TestEmailDto(String email) {
}
