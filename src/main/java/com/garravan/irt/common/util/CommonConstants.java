/*
 * Holds a shared FastDateFormat for trace timestamps, with the same pattern as ProgressLogger's
 * constant.
 */
package com.garravan.irt.common.util;

import org.apache.commons.lang3.time.FastDateFormat;

public final class CommonConstants {

    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private CommonConstants() {
    }
}
