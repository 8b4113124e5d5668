/*
 * Turns path patterns or regular expressions into arrays of Spring Security request matchers, one
 * matcher per pattern in the given order, for use in security configuration.
 */
package com.garravan.irt.shared.configuration;

import java.util.Arrays;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public final class SecurityConfigUtils {

    private SecurityConfigUtils() {
    }

    public static RequestMatcher[] pathMatchers(String... patterns) {
        // A null method makes each matcher accept any HTTP method.
        return pathMatchers(null, patterns);
    }

    public static RequestMatcher[] pathMatchers(HttpMethod method, String... patterns) {
        return Arrays.stream(patterns)
            .map(pattern -> PathPatternRequestMatcher.withDefaults().matcher(method, pattern))
            .toArray(RequestMatcher[]::new);
    }

    public static RequestMatcher[] regexMatchers(String... patterns) {
        // Each pattern is a regular expression for RegexRequestMatcher; no patterns at all give an
        // empty array.
        return Arrays.stream(patterns)
            .map(pattern -> RegexRequestMatcher.regexMatcher(pattern))
            .toArray(RequestMatcher[]::new);
    }
}
