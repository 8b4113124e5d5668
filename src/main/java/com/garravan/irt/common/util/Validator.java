/*
 * Each require method wraps its check in a BooleanSupplier and passes it to requireConditionIsMet.
 * That method either throws at once or records the message, then returns this, so checks can be
 * chained. Both static factories build IllegalArgumentException validators with a fixed message
 * prefix. argsValidator always collects, so its callers must finish with
 * throwIfAtLeastOneErrorRegistered, or failures go unreported.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks arguments and reports failures through an exception made by exceptionFactory. When
 * collectErrors is set, failures are registered and thrown together by
 * throwIfAtLeastOneErrorRegistered; otherwise the first failure is thrown at once.
 */
public class Validator<E extends RuntimeException> {

    private final Function<String, E> exceptionFactory;
    private final boolean collectErrors;
    /**
     * A null prefix becomes the empty string, so thrown messages never start with "null".
     */
    private final String messagePrefix;
    /**
     * Messages are stored without the prefix, which is added once when they are thrown together.
     * The list is a plain ArrayList, so a collecting instance belongs to one validation on one
     * thread.
     */
    private final List<String> errorMessages = new ArrayList<>();

    public Validator(Function<String, E> exceptionFactory, boolean collectErrors, String messagePrefix) {
        this.exceptionFactory = exceptionFactory;
        this.collectErrors = collectErrors;
        this.messagePrefix = messagePrefix == null ? "" : messagePrefix;
    }

    public static Validator<IllegalArgumentException> requestValidator(boolean collectErrors) {
        return new Validator<>(IllegalArgumentException::new, collectErrors, "Request is not valid: ");
    }

    public static Validator<IllegalArgumentException> argsValidator() {
        return new Validator<>(IllegalArgumentException::new, true, "Arguments are not valid: ");
    }

    public Validator<E> requireStringIsNotBlank(String value, String errorMessage) {
        // Blank covers null, the empty string and whitespace only.
        return requireConditionIsMet(() -> StringUtils.isNotBlank(value), errorMessage);
    }

    public Validator<E> requireStringsAreEqual(String actual, String expected, String errorMessage) {
        // Objects.equals treats two nulls as equal, so a null actual passes when expected is also
        // null.
        return requireConditionIsMet(() -> Objects.equals(actual, expected), errorMessage);
    }

    public Validator<E> requireObjectIsNotNull(Object value, String errorMessage) {
        return requireConditionIsMet(() -> value != null, errorMessage);
    }

    public Validator<E> requireCollectionIsNotEmpty(Collection<?> value, String errorMessage) {
        return requireConditionIsMet(() -> value != null && !value.isEmpty(), errorMessage);
    }

    public Validator<E> requireMapIsNotEmpty(Map<?, ?> value, String errorMessage) {
        return requireConditionIsMet(() -> value != null && !value.isEmpty(), errorMessage);
    }

    public <T> Validator<E> requireObjectMatchesCriteria(T value, Predicate<T> criteria, String errorMessage) {
        // The predicate receives value exactly as given, null included, so it must handle null
        // itself.
        return requireConditionIsMet(() -> criteria.test(value), errorMessage);
    }

    public Validator<E> requireConditionIsMet(BooleanSupplier condition, String errorMessage) {
        if (!condition.getAsBoolean()) {
            if (!collectErrors) {
                // In fail-fast mode the prefix goes in front of this single message, e.g. "Request
                // is not valid: organizationId must be defined".
                throw exceptionFactory.apply(messagePrefix + errorMessage);
            }
            errorMessages.add(errorMessage);
        }
        return this;
    }

    public List<String> getErrorMessages() {
        // A read-only view of the live list, so errors registered later show through it.
        return Collections.unmodifiableList(errorMessages);
    }

    public void throwIfAtLeastOneErrorRegistered() {
        if (!errorMessages.isEmpty()) {
            // Messages are joined with "; ", e.g. "Arguments are not valid: a is missing; b is
            // missing". A fail-fast instance never registers anything, so this never throws for
            // it.
            throw exceptionFactory.apply(messagePrefix + String.join("; ", errorMessages));
        }
    }
}
