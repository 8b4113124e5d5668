// Stand-in for the OData $filter evaluation of the Cloud Integration API: applies a filter such as "Status eq 'FAILED' and LogStart gt datetime'2024-01-01T00:00:00'" to the tenant's stored entities.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.common.exception.ClientIntegrationException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ODataFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*(datetime'[^']*'|'(?:[^']|'')*'|\\(|\\)|,|[A-Za-z_][\\w/]*|-?\\d+(?:\\.\\d+)?)");

    // A log's IntegrationArtifact/Id is the id of its iFlow, which the stand-in log keeps as IntegrationFlowName.
    private static final Map<String, String> PROPERTY_ALIASES = Map.of("integrationartifact/id", "IntegrationFlowName");

    private final List<String> tokens;

    private int position;

    private final Predicate<Map<String, Object>> predicate;

    private ODataFilter(String filter) {
        this.tokens = tokenize(filter);
        this.predicate = tokens.isEmpty() ? entity -> true : parseOr();
        if (position < tokens.size()) {
            throw new ClientIntegrationException("Unexpected '" + tokens.get(position) + "' in filter " + filter);
        }
    }

    public static ODataFilter parse(String filter) {
        return new ODataFilter(filter == null ? "" : filter);
    }

    @SuppressWarnings("unchecked")
    public <T> boolean matches(T entity) {
        return predicate.test(Tenant.mapper().convertValue(entity, Map.class));
    }

    public <T> List<T> filter(List<T> entities) {
        return entities.stream().filter(this::matches).toList();
    }

    private static List<String> tokenize(String filter) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(filter);
        int end = 0;
        while (end < filter.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!filter.substring(end).isBlank()) {
            throw new ClientIntegrationException("Cannot read filter " + filter + " at " + filter.substring(end));
        }
        return tokens;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new ClientIntegrationException("Filter ends too early");
        }
        return tokens.get(position++);
    }

    private Predicate<Map<String, Object>> parseOr() {
        Predicate<Map<String, Object>> left = parseAnd();
        while (peek().equalsIgnoreCase("or")) {
            next();
            left = left.or(parseAnd());
        }
        return left;
    }

    private Predicate<Map<String, Object>> parseAnd() {
        Predicate<Map<String, Object>> left = parseUnary();
        while (peek().equalsIgnoreCase("and")) {
            next();
            left = left.and(parseUnary());
        }
        return left;
    }

    private Predicate<Map<String, Object>> parseUnary() {
        if (peek().equalsIgnoreCase("not")) {
            next();
            return parseUnary().negate();
        }
        if (peek().equals("(")) {
            next();
            Predicate<Map<String, Object>> inner = parseOr();
            expect(")");
            return inner;
        }
        String property = next();
        if (peek().equals("(")) {
            return parseFunction(property);
        }
        String operator = next().toLowerCase();
        Object literal = literal(next());
        return entity -> compare(value(entity, property), operator, literal);
    }

    // substringof('x', Name), startswith(Name, 'x'), endswith(Name, 'x')
    private Predicate<Map<String, Object>> parseFunction(String function) {
        expect("(");
        String first = next();
        expect(",");
        String second = next();
        expect(")");
        // OData also defines other functions, such as tolower, length and indexof, but this stub
        // rejects every function except these three.
        Predicate<Map<String, Object>> result = switch (function.toLowerCase()) {
            case "substringof" -> entity -> String.valueOf(value(entity, second)).contains(String.valueOf(literal(first)));
            case "startswith" -> entity -> String.valueOf(value(entity, first)).startsWith(String.valueOf(literal(second)));
            case "endswith" -> entity -> String.valueOf(value(entity, first)).endsWith(String.valueOf(literal(second)));
            default -> throw new ClientIntegrationException("Filter function " + function + " is not supported");
        };
        // "substringof(...) eq true" is the same as the bare call.
        if (peek().equalsIgnoreCase("eq")) {
            next();
            return Boolean.parseBoolean(next()) ? result : result.negate();
        }
        return result;
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            throw new ClientIntegrationException("Filter expects '" + token + "'");
        }
    }

    private static Object literal(String token) {
        if (token.startsWith("datetime'")) {
            return LocalDateTime.parse(token.substring(9, token.length() - 1).replaceFirst("Z$", "")).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.equals("null")) {
            return null;
        }
        if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        return Double.valueOf(token);
    }

    private static Object value(Map<String, Object> entity, String property) {
        // Property names match here in any letter case, so "status eq 'FAILED'" finds Status,
        // although OData property names are case-sensitive.
        String name = PROPERTY_ALIASES.getOrDefault(property.toLowerCase(), property);
        return entity.entrySet().stream()
            .filter(entry -> entry.getKey().equalsIgnoreCase(name))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse(null);
    }

    private static boolean compare(Object value, String operator, Object literal) {
        if (operator.equals("eq") || operator.equals("ne")) {
            boolean equal = value instanceof Number number && literal instanceof Number other
                ? number.doubleValue() == other.doubleValue()
                : Objects.equals(value == null ? null : String.valueOf(value), literal == null ? null : String.valueOf(literal));
            return operator.equals("eq") == equal;
        }
        if (value == null || literal == null) {
            return false;
        }
        int comparison = value instanceof Number number && literal instanceof Number other
            ? Double.compare(number.doubleValue(), other.doubleValue())
            : String.valueOf(value).compareTo(String.valueOf(literal));
        return switch (operator) {
            case "gt" -> comparison > 0;
            case "ge" -> comparison >= 0;
            case "lt" -> comparison < 0;
            case "le" -> comparison <= 0;
            default -> throw new ClientIntegrationException("Filter operator " + operator + " is not supported");
        };
    }
}
