package com.garravan.irt.common.model.supporttool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Takes the business payload out of an XI message as the PI message monitor stores it: a MIME
 * multipart whose first part is the SOAP envelope with the XI headers and whose next part is the
 * payload.
 */
public final class PiAlertPayloadParser {

    private PiAlertPayloadParser() {
    }

    /**
     * A message that is not multipart is returned as it is.
     */
    public static String getPayload(String message) {
        if (message == null) {
            return null;
        }
        String boundary = findBoundary(message);
        if (boundary == null) {
            return message;
        }
        List<String> parts = new ArrayList<>();
        // Skips any preamble before the first boundary; if the marker is absent, indexOf gives -1
        // and max keeps the whole message.
        String multipart = message.substring(Math.max(0, message.indexOf("--" + boundary)));
        for (String part : StringUtils.splitByWholeSeparator(multipart, "--" + boundary)) {
            String trimmed = part.strip();
            // Drops blank pieces and the "--" left after the closing boundary; the part is kept
            // unstripped.
            if (!trimmed.isEmpty() && !trimmed.equals("--")) {
                parts.add(part);
            }
        }
        for (String part : parts) {
            String body = stripPartHeaders(part);
            // The first part whose first 200 characters lack ":Envelope" is the payload, so the
            // SOAP envelope is skipped wherever it sits.
            if (!StringUtils.containsIgnoreCase(StringUtils.left(body, 200), ":Envelope")) {
                return body;
            }
        }
        // When every part looks like an envelope, the last one is returned.
        return parts.isEmpty() ? message : stripPartHeaders(parts.get(parts.size() - 1));
    }

    private static String findBoundary(String message) {
        // A quoted boundary parameter wins; otherwise a first line "--abc" gives the boundary
        // "abc".
        String boundaryParameter = StringUtils.substringBetween(message, "boundary=\"", "\"");
        if (boundaryParameter != null) {
            return boundaryParameter;
        }
        String firstLine = message.strip().lines().findFirst().orElse("");
        return firstLine.startsWith("--") && firstLine.length() > 2 ? firstLine.substring(2).strip() : null;
    }

    /**
     * The MIME headers of a part end at the first empty line.
     */
    private static String stripPartHeaders(String part) {
        // CRLF becomes LF so one "\n\n" search finds the header end; the returned body also uses
        // LF.
        String normalized = part.replace("\r\n", "\n");
        String content = StringUtils.stripStart(normalized, "\n");
        int headersEnd = content.indexOf("\n\n");
        // Only a block where every line has a colon and none starts with "<" counts as headers, so
        // a body opening with XML is not cut. E.g. "Content-Type: text/xml\n\n<a/>" gives "<a/>".
        boolean hasHeaders = headersEnd > 0 && content.substring(0, headersEnd).lines().allMatch(line -> line.contains(":") && !line.startsWith("<"));
        String body = hasHeaders ? content.substring(headersEnd + 2) : content;
        return StringUtils.stripEnd(body, "\n");
    }
}
