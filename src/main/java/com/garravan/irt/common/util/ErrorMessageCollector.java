package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ErrorMessageCollector {

    private ErrorMessageCollector() {
    }

    /**
     * Walks the cause chain and joins the distinct messages. A wrapper often repeats its cause's
     * message, so a message already contained in an earlier one is skipped.
     */
    public static String collectAndConsolidateErrorMessages(Throwable throwable) {
        List<String> messages = new ArrayList<>();
        // The throwable comes first, then its causes in order. A null throwable gives an empty
        // list.
        for (Throwable current : ExceptionUtils.getThrowableList(throwable)) {
            String message = current.getMessage();
            if (StringUtils.isBlank(message)) {
                continue;
            }
            String trimmedMessage = message.trim();
            // Contains, not equals: after "Read failed: timeout", a later "timeout" is skipped. A
            // later, longer message containing an earlier one is still added.
            if (messages.stream().noneMatch(collected -> collected.contains(trimmedMessage))) {
                messages.add(trimmedMessage);
            }
        }
        if (messages.isEmpty()) {
            // Without any message, the simple class name stands in, e.g. "NullPointerException".
            return throwable == null ? "" : throwable.getClass().getSimpleName();
        }
        return String.join("; ", messages);
    }

    /**
     * Cuts every stack trace block after the first frame of a REST controller of the program;
     * the frames below it are Spring's dispatching. "Caused by" blocks are kept.
     */
    public static String filterFramesBeforeRestController(String stackTrace) {
        if (stackTrace == null) {
            return null;
        }
        StringBuilder filtered = new StringBuilder();
        boolean skipping = false;
        // \R matches every kind of line break, including \r\n.
        for (String line : stackTrace.split("\\R")) {
            String trimmedLine = line.trim();
            // Such a line starts a new block, so skipping ends before it and the line itself is
            // kept.
            if (trimmedLine.startsWith("Caused by:") || trimmedLine.startsWith("Suppressed:")) {
                skipping = false;
            }
            if (skipping) {
                continue;
            }
            filtered.append(line).append(System.lineSeparator());
            // The controller frame itself is kept; only the lines after it in the block are
            // dropped.
            if (isRestControllerFrame(trimmedLine)) {
                skipping = true;
            }
        }
        return filtered.toString();
    }

    private static boolean isRestControllerFrame(String trimmedLine) {
        if (!trimmedLine.startsWith("at com.garravan.irt.")) {
            return false;
        }
        // substring(3) drops "at ". E.g. "at
        // com.garravan.irt.x.FooController.get(FooController.java:12)" yields class
        // "com.garravan.irt.x.FooController", whose simple name ends with "Controller".
        String frame = StringUtils.substringBefore(trimmedLine.substring(3), "(");
        String className = StringUtils.substringBeforeLast(frame, ".");
        return StringUtils.substringAfterLast(className, ".").endsWith("Controller");
    }
}
