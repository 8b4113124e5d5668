package com.garravan.irt.common.util;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class IrtUtils {

    private static final String IDS_SEPARATOR = "|";

    private IrtUtils() {
    }

    /**
     * Joins an object id with the id of its software component, so that equal ids in different
     * components stay apart. Without a component the id is used alone.
     */
    public static String joinIds(String id, String swcId) {
        // A null id gives null even when a component is given.
        if (id == null) {
            return null;
        }
        if (swcId == null) {
            return id;
        }
        // E.g. id "A1" in component "C7" gives "A1|C7".
        return id + IDS_SEPARATOR + swcId;
    }

    /**
     * Joins at most limit values for a log line; "..." marks that more values were left out.
     */
    public static String joinFirst(Collection<?> values, int limit) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String joined = values.stream().limit(limit).map(String::valueOf).collect(Collectors.joining(", "));
        // E.g. five values with limit 3 give "a, b, c, ...".
        return values.size() > limit ? joined + ", ..." : joined;
    }

    public static String trimStringAndReturnNullIfBlank(String value) {
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    public static String getHashFromPayload(byte[] payload) {
        // Lowercase hex SHA-256 of the bytes, always 64 characters.
        return DigestUtils.sha256Hex(payload);
    }

    public static String getFormattedDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // getInstance caches formats per pattern, so calling it on every use stays cheap. The
        // default time zone applies.
        return FastDateFormat.getInstance(pattern).format(date);
    }

    /**
     * Users enter cron expressions in the Spring form, where both day fields may be "*"; Quartz
     * needs "?" in one of them. Blank input is returned as it is.
     */
    public static String normalizeCronExpression(String cronExpression) {
        if (StringUtils.isBlank(cronExpression)) {
            return cronExpression;
        }
        // Splitting on runs of whitespace also leaves single spaces in the result.
        String[] fields = cronExpression.trim().split("\\s+");
        // Fields 3 and 5 are day of month and day of week. "0 0 12 * * *" becomes "0 0 12 * * ?",
        // and "0 0 12 * * MON" becomes "0 0 12 ? * MON". Fewer than six fields are left as they
        // are.
        if (fields.length >= 6 && !"?".equals(fields[3]) && !"?".equals(fields[5])) {
            if ("*".equals(fields[5])) {
                fields[5] = "?";
            } else {
                fields[3] = "?";
            }
        }
        return String.join(" ", fields);
    }
}
