/*
 * issueToken builds the e-mail plus expiry payload and signs it, and writeTokenCookie sets the
 * result as the cookie. On later requests extractToken finds the token and resolveEmail checks it.
 * Both issuing and checking use the same in-memory secret through sign, so tokens only verify
 * against a process with the same secret. A token is two Base64url parts joined by one dot, which
 * resolveEmail requires.
 */
package com.garravan.irt.shared.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Issues and checks the program's own logon tokens: the user's e-mail and an expiry time, signed
 * with HMAC-SHA256. The token travels in an HttpOnly cookie or as a bearer token. Without a
 * configured secret a random one is made at start, so tokens end with the process.
 */
@Slf4j
@Component
public class IrtTokenService {

    public static final String TOKEN_COOKIE_NAME = "IRT_TOKEN";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * The HMAC key, fixed for the life of the service.
     */
    private final byte[] secret;
    private final long validityMillis;

    public IrtTokenService(@Value("${irt.auth.token-secret:}") String tokenSecret,
                           @Value("${irt.auth.token-validity-minutes:480}") long validityMinutes) {
        // A configured secret is used as its UTF-8 bytes; otherwise 32 random bytes are generated.
        if (StringUtils.isNotEmpty(tokenSecret)) {
            this.secret = tokenSecret.getBytes(StandardCharsets.UTF_8);
        } else {
            this.secret = new byte[32];
            new SecureRandom().nextBytes(this.secret);
        }
        // Converts minutes to milliseconds: the default 480 gives 28,800,000.
        this.validityMillis = validityMinutes * 60_000L;
    }

    public String issueToken(String email) {
        // The payload is the e-mail, a bar, and the expiry in epoch milliseconds.
        String payload = email + "|" + (System.currentTimeMillis() + validityMillis);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Base64url contains no dot, so the single dot between payload and signature can be
        // counted reliably.
        return encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(sign(payload));
    }

    /**
     * Returns the e-mail the token was issued for, or null when the token is malformed, forged or
     * expired.
     */
    public String resolveEmail(String token) {
        // Exactly one dot is required, which sets these tokens apart from three-part JWTs.
        if (StringUtils.isBlank(token) || StringUtils.countMatches(token, '.') != 1) {
            return null;
        }
        try {
            String[] parts = token.split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            // Recomputes the signature over the decoded payload and compares the two in constant
            // time.
            if (!MessageDigest.isEqual(sign(payload), Base64.getUrlDecoder().decode(parts[1]))) {
                return null;
            }
            // Splits at the last bar, so a bar inside the e-mail stays part of the returned name.
            int separator = payload.lastIndexOf('|');
            // Without any bar the separator is -1, the whole payload is parsed as a number, and
            // the resulting NumberFormatException is caught below as an IllegalArgumentException.
            long expiresAt = Long.parseLong(payload.substring(separator + 1));
            // The expiry must be strictly later than now.
            return expiresAt > System.currentTimeMillis() ? payload.substring(0, separator) : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            log.debug("Rejected malformed token: {}", ex.getMessage());
            return null;
        }
    }

    public String extractToken(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // A bearer header takes precedence over the cookie, whatever its value; resolveEmail later
        // rejects anything that is not one of these tokens.
        if (StringUtils.startsWithIgnoreCase(authorization, "Bearer ")) {
            return authorization.substring("Bearer ".length()).trim();
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (TOKEN_COOKIE_NAME.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public void writeTokenCookie(HttpServletResponse response, String token, boolean secure) {
        Cookie cookie = new Cookie(TOKEN_COOKIE_NAME, token);
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        cookie.setPath("/");
        // Max age is in seconds: 28,800,000 ms gives 28,800.
        cookie.setMaxAge((int) (validityMillis / 1000));
        response.addCookie(cookie);
    }

    private byte[] sign(String payload) {
        try {
            // A new Mac is created on each call, because a Mac instance holds state and must not
            // be shared between threads.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secret, HMAC_ALGORITHM));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Signing failures surface as IllegalStateException, which the catch in resolveEmail
            // does not handle.
            throw new IllegalStateException("Cannot sign token", ex);
        }
    }
}
