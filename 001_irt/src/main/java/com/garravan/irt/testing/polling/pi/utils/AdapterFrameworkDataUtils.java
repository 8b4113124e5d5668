package com.garravan.irt.testing.polling.pi.utils;

public final class AdapterFrameworkDataUtils {
}
