/*
 * Scans the body with two line-anchored regexes and appends their findings to a fixed
 * multipart/related prefix with type text/xml.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the Content-Type of an XI 3.0 multipart/related message from its MIME body: the boundary
 * is the first delimiter line, the start part is the first part's Content-ID.
 */
public final class MultipartRelatedContentTypeHeaderBuilder {

    /**
     * The first line that starts with "--" gives the boundary, with trailing whitespace including
     * \r trimmed, e.g. "--xi-1\r\n" yields "xi-1".
     */
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile("^\\s*--([^\\r\\n]+?)\\s*$", Pattern.MULTILINE);
    private static final Pattern CONTENT_ID_PATTERN = Pattern.compile("^content-id:\\s*(\\S+)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private MultipartRelatedContentTypeHeaderBuilder() {
    }

    public static String buildMultipartRelatedContentType(String payload) {
        Matcher boundaryMatcher = BOUNDARY_PATTERN.matcher(payload);
        if (!boundaryMatcher.find()) {
            throw new ApplicationException("XI message payload has no MIME boundary");
        }
        StringBuilder contentType = new StringBuilder("multipart/related; boundary=\"")
            .append(boundaryMatcher.group(1))
            .append("\"; type=\"text/xml\"");
        Matcher contentIdMatcher = CONTENT_ID_PATTERN.matcher(payload);
        // The Content-ID is searched only after the boundary line, so the first part's id becomes
        // start; without one, start is left out.
        if (contentIdMatcher.find(boundaryMatcher.end())) {
            String contentId = contentIdMatcher.group(1);
            if (!contentId.startsWith("<")) {
                contentId = "<" + contentId + ">";
            }
            contentType.append("; start=\"").append(contentId).append("\"");
        }
        return contentType.toString();
    }
}
