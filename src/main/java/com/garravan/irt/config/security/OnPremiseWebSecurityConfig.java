/*
 * Builds two Spring Security filter chains for a local installation. The resources chain is
 * ordered first. It lets static files, instance-monitoring assets, two standalone pages and one
 * mock-data endpoint through with no security context, session or CSRF handling. The catch-all
 * filterChain handles every other path. It reads the feature state from AppConfigService once,
 * when the bean is created, and uses it to choose the instance-monitoring rules and whether form
 * login, OAuth2 login and JWT resource-server checks are added. A request is served by the first
 * chain whose matcher fits, so anything matched by resourcesToIgnore never reaches the role rules
 * of filterChain.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.CustomBearerTokenResolver;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.RestAuthenticationEntryPoint;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.sso.CustomOAuthRequestResolver;
import com.garravan.irt.shared.auth.sso.SsoAuthenticationFailureHandler;
import com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler;
import com.sap.cloud.security.spring.config.IdentityServicesPropertySourceFactory;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.security.servlet.PathRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import static com.garravan.irt.shared.configuration.SecurityConfigUtils.pathMatchers;
import static com.garravan.irt.shared.configuration.SecurityConfigUtils.regexMatchers;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.security.config.http.SessionCreationPolicy.STATELESS;

/**
 * <p>
 * Web security configuration of on premise/local installation.
 * Form logon, SSO logon and SAP BTP mode are enabled according to the features state
 * provided by {@link AppConfigService}.
 * </p>
 * <p>
 * Authorization is based on roles from {@link com.garravan.irt.common.model.enumeration.UserRole}
 * </p>
 */
@PropertySource(
    value = "",
    factory = IdentityServicesPropertySourceFactory.class,
    ignoreResourceNotFound = true
)
@Slf4j
public class OnPremiseWebSecurityConfig {

    /**
     * Success handler handed to form login; it is used only when form logon is enabled.
     */
    private final SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler;
    /**
     * Placed after UsernamePasswordAuthenticationFilter when form or SSO logon is on, and before
     * BearerTokenAuthenticationFilter in BTP_MODE.
     */
    private final TokenAuthenticationFilter tokenAuthenticationFilter;
    /**
     * Added only in BTP_MODE, directly after BearerTokenAuthenticationFilter, so it runs once the
     * bearer token has been processed.
     */
    private final JwtAuthenticationFilter jwtAuthenticationFilter;
    private final SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler;
    /**
     * Comes from server.ssl.key-store and is null when that property is absent; here it only
     * appears in the SSO log line.
     */
    private final String keystorePath;
    private final SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler;
    private final AppConfigService appConfigService;
    private final CustomOAuthRequestResolver customOAuthRequestResolver;
    /**
     * With required=false Spring injects null when no such converter bean exists; it is handed to
     * the JWT resource server only in BTP_MODE.
     */
    private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;
    private final boolean enableInstanceMonitoring;

    public OnPremiseWebSecurityConfig(SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler,
                                      TokenAuthenticationFilter tokenAuthenticationFilter,
                                      JwtAuthenticationFilter jwtAuthenticationFilter,
                                      SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler,
                                      @Value("${server.ssl.key-store:#{null}}") String keystorePath,
                                      SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler,
                                      AppConfigService appConfigService,
                                      CustomOAuthRequestResolver customOAuthRequestResolver,
                                      @Autowired(required = false) Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
                                      @Value("${irt.config.instance-monitoring.enabled:false}") boolean enableInstanceMonitoring) {
        this.customAuthenticationSuccessHandler = customAuthenticationSuccessHandler;
        this.tokenAuthenticationFilter = tokenAuthenticationFilter;
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
        this.ssoSuccessfulAuthHandler = ssoSuccessfulAuthHandler;
        this.keystorePath = keystorePath;
        this.ssoAuthenticationFailureHandler = ssoAuthenticationFailureHandler;
        this.appConfigService = appConfigService;
        this.customOAuthRequestResolver = customOAuthRequestResolver;
        this.jwtAuthenticationConverter = jwtAuthenticationConverter;
        this.enableInstanceMonitoring = enableInstanceMonitoring;
    }

    /**
     * http and rootSecurityConfig are the same builder, because HttpSecurity configuration methods
     * return the builder itself. Settings made through either one end up in the single chain
     * returned by http.build().
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Read once at bean creation, so the chain's shape is fixed from then on; a later change
        // to form, SSO or logon mode does not alter it until the bean is built again.
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        // Matches every path, so this chain receives whatever the earlier resources chain leaves.
        HttpSecurity rootSecurityConfig = http.securityMatcher(new OrRequestMatcher(pathMatchers("/**")));
        // STATELESS stops Spring Security from creating an HTTP session to hold the login. Any
        // path that needs authentication falls back to RestAuthenticationEntryPoint.
        rootSecurityConfig
            .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer
                .sessionCreationPolicy(STATELESS)
            )
            .exceptionHandling(exceptionHandlingCustomizer -> exceptionHandlingCustomizer
                .defaultAuthenticationEntryPointFor(
                    new RestAuthenticationEntryPoint(),
                    PathPatternRequestMatcher.withDefaults().matcher("/**")
                )
            );
        rootSecurityConfig
                .authorizeHttpRequests(authorizeRequestsConfig -> {
                    if (enableInstanceMonitoring) {
                        // In BTP_MODE every instance-monitoring path needs IRTAdmin. In other
                        // modes, the GET of /instance-monitoring and the POST to its backend login
                        // are open, and everything else under it still needs IRTAdmin.
                        if (featuresState.getLogonMode() == LogonMode.BTP_MODE) {
                            authorizeRequestsConfig.requestMatchers(pathMatchers("/instance-monitoring/**"))
                                    .hasRole("IRTAdmin");
                        } else {
                            authorizeRequestsConfig
                                    .requestMatchers(pathMatchers(GET, "/instance-monitoring")).permitAll()
                                    .requestMatchers(pathMatchers(POST, "/instance-monitoring/backend/login")).permitAll()
                                    .requestMatchers(pathMatchers("/instance-monitoring/**")).hasRole("IRTAdmin");
                        }
                    } else {
                        // With monitoring off, authenticated users are refused here too. Asset
                        // files under /instance-monitoring matched by resourcesToIgnore are still
                        // served, because that chain runs first.
                        authorizeRequestsConfig.requestMatchers(pathMatchers("/instance-monitoring/**")).denyAll();
                    }
                    authorizeRequestsConfig
                            .requestMatchers(pathMatchers(GET, "/", "/index.html")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/health")).permitAll()
                            .requestMatchers(pathMatchers("/login")).permitAll()
                            .requestMatchers(pathMatchers("/restart")).permitAll()
                            .requestMatchers(pathMatchers("/oauth/**")).permitAll()
                            .requestMatchers(pathMatchers("/login/oauth2/**")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/swagger-ui/**")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/v3/api-docs/**")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/swagger-resources/**")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/webjars/**")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/public/configuration/features")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/restart")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/actuator/hawtio")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/actuator/hawtio/**")).permitAll()
                            .requestMatchers(pathMatchers("/actuator/loggers")).authenticated()
                            .requestMatchers(pathMatchers("/actuator/loggers/**")).authenticated()
                            // unauthenticated endpoints for public access
                            .requestMatchers(pathMatchers(GET, "/api/scenario-mapping/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/anonymization-variables/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/message/groovy-script/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/message/test-data/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/test-run-result/groovy-script/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/test-case/groovy-scripts-test-data/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/ctt/agent/{agentId}/operation-mapping-usage/report/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/tracked-object/simplified-iFlow-payload/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/tracked-object/{platform}/message-mappings-comparison-report/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/tracked-object/{platform}/message-mapping-report/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/tracked-object/reports/cpi-iflow/message-mappings-diff-report/{tokenId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/ticket/report/{reportId}")).permitAll()
                            .requestMatchers(pathMatchers(GET, "/api/idp/**")).permitAll()
                            .requestMatchers(pathMatchers(POST, "/api/api-proxy/record-messages")).permitAll()
                            .requestMatchers(pathMatchers(DELETE, "/tokens/revoke")).permitAll()
                            // api v1
                            .requestMatchers(pathMatchers("/api/v1/**")).permitAll()
                            .requestMatchers(pathMatchers("/api/**")).hasAnyRole(
                                    Arrays.stream(UserRole.values())
                                            .map(UserRole::getName)
                                            .toArray(String[]::new)
                            )
                            .anyRequest().authenticated();
                });

        // CSRF checks are off for every path in this chain.
        rootSecurityConfig
                .csrf(csrfCustomizer -> csrfCustomizer.disable())
                .headers(headersCustomizer -> {
                    // An empty customizer keeps the X-XSS-Protection header writer with its
                    // default settings.
                    headersCustomizer.xssProtection(xssCustomizer -> {});
                    // Runs on each response and picks headers by URI prefix. For example,
                    // /api/v1/items and /oauth/token get only Referrer-Policy no-referrer. Because
                    // this is a plain prefix test, /api/v1beta takes that branch as well.
                    headersCustomizer.addHeaderWriter((request, response) -> {
                        if (StringUtils.startsWithAny(request.getRequestURI(), "/api/v1", "/oauth/token")) {
                            response.setHeader("Referrer-Policy", "no-referrer");
                        } else {
                            // Instance-monitoring pages skip the Content-Security-Policy header
                            // but still get the five referrer and cross-origin headers below. A
                            // path such as /index.html gets all six.
                            if (!request.getRequestURI().startsWith("/instance-monitoring")) {
                                response.setHeader("Content-Security-Policy", "style-src 'self' https://fonts.googleapis.com; script-src 'self'; img-src 'self'; object-src 'none'; frame-ancestors 'none'");
                            }
                            response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
                            response.setHeader("Cross-Origin-Embedder-Policy", "require-corp");
                            response.setHeader("Cross-Origin-Opener-Policy", "same-origin");
                            response.setHeader("Cross-Origin-Resource-Policy", "same-origin");
                            response.setHeader("X-Permitted-Cross-Domain-Policies", "none");
                        }
                    });
                });

        // Form login posts to /login and reads the username from the email parameter. A failed
        // attempt answers 401 with the reason phrase Unauthorized instead of going to the login
        // page.
        if (featuresState.isFormLogonEnabled()) {
            log.info("enabling formLogon,  logonMode is : {}", featuresState.getLogonMode());
            http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .formLogin(formLoginCustomizer -> formLoginCustomizer
                    .loginPage("/#/login")
                    .loginProcessingUrl("/login")
                    .usernameParameter("email")
                    .successHandler(customAuthenticationSuccessHandler)
                    .failureHandler((request, response, exception) -> response.sendError(
                        HttpStatus.UNAUTHORIZED.value(),
                        HttpStatus.UNAUTHORIZED.getReasonPhrase()
                    ))
                );
        }

        if (featuresState.isSsoLogonEnabled()) {
            log.info("enabling SSO login, keystore path: {}, logon mode: {}", keystorePath, featuresState.getLogonMode());
            http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .oauth2Login(oauth2LoginCustomizer -> oauth2LoginCustomizer
                    .authorizationEndpoint(authorizationEndpointCustomizer ->
                        authorizationEndpointCustomizer.authorizationRequestResolver(customOAuthRequestResolver))
                    .successHandler(ssoSuccessfulAuthHandler)
                    .failureHandler(ssoAuthenticationFailureHandler)
                );
        }

        // In BTP_MODE the chain also acts as a JWT resource server. CustomBearerTokenResolver
        // pulls the token from the request, jwtAuthenticationConverter turns the Jwt into an
        // authentication, and a missing or rejected token is answered by
        // RestAuthenticationEntryPoint.
        if (featuresState.getLogonMode().equals(LogonMode.BTP_MODE)) {
            log.info("BTP_MODE is on");
            http.addFilterBefore(tokenAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .addFilterAfter(jwtAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .oauth2ResourceServer(oauth2ResourceServerCustomizer -> oauth2ResourceServerCustomizer
                    .authenticationEntryPoint(new RestAuthenticationEntryPoint())
                    .bearerTokenResolver(new CustomBearerTokenResolver())
                    .jwt(jwtCustomizer -> jwtCustomizer
                        .jwtAuthenticationConverter(jwtAuthenticationConverter)
                    ));
        }
        return http.build();
    }

    @Bean
    @Order(0)
    public SecurityFilterChain resources(HttpSecurity http) throws Exception {
        // Every matched request is permitted with request cache, CSRF, security context and
        // session management switched off. No authentication is loaded or stored for these
        // requests.
        http
            .securityMatcher(new OrRequestMatcher(resourcesToIgnore()))
            .authorizeHttpRequests(authorizeRequestsConfig -> authorizeRequestsConfig
                .anyRequest().permitAll()
            )
            .requestCache(requestCacheCustomizer -> requestCacheCustomizer.disable())
            .csrf(csrfCustomizer -> csrfCustomizer.disable())
            .securityContext(securityContextCustomizer -> securityContextCustomizer.disable())
            .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer.disable());
        return http.build();
    }

    /**
     * Joins all matchers into one array of 26: staticResources and cpiMock (2), eleven
     * instance-monitoring patterns, two standalone files and eleven global extension patterns.
     */
    private RequestMatcher[] resourcesToIgnore() {
        // Spring Boot's common static locations, covering the css, js, images and webjars folders
        // and the favicon.
        RequestMatcher staticResources = PathRequest.toStaticResources().atCommonLocations();
        // The optional query group lets /instance-monitoring/app/main.js?v=3 match as well as the
        // bare path. Here woff2? accepts both .woff and .woff2.
        RequestMatcher[] instanceMonitoringMatchers = regexMatchers(
                "/instance-monitoring/.*\\.html(\\?.*)?$",
                "/instance-monitoring/.*\\.js(\\?.*)?$",
                "/instance-monitoring/.*\\.png(\\?.*)?$",
                "/instance-monitoring/.*\\.svg(\\?.*)?$",
                "/instance-monitoring/.*\\.xml(\\?.*)?$",
                "/instance-monitoring/.*\\.json(\\?.*)?$",
                "/instance-monitoring/.*\\.properties(\\?.*)?$",
                "/instance-monitoring/.*\\.css(\\?.*)?$",
                "/instance-monitoring/.*\\.woff2?(\\?.*)?$",
                "/instance-monitoring/.*\\.ttf(\\?.*)?$",
                "/instance-monitoring/.*\\.ico(\\?.*)?$"
        );
        // Any HTTP method and any stepId value pass through this path with no authentication.
        RequestMatcher cpiMock = PathPatternRequestMatcher.withDefaults()
            .matcher("/api/cpi-testing-mock-data/step/{stepId}");
        // Two root-level HTML files are opened by exact path, because the global html pattern
        // below needs a deeper path.
        RequestMatcher[] standaloneFiles = {
            PathPatternRequestMatcher.withDefaults()
                .matcher("/swagger-ui.html"),
            PathPatternRequestMatcher.withDefaults()
                .matcher("/offline-404.html")
        };
        // The html pattern needs at least two path segments: /docs/page.html matches, but
        // /index.html does not and reaches filterChain, where only GET is permitted. The other
        // extensions match at any depth, and fonts here are only .woff2 or .ttf, unlike the
        // instance-monitoring list.
        RequestMatcher[] globalExtensions = regexMatchers(
            "/.+/.+\\.html",
            "^/.*\\.js(\\?.*)?$",
            "^/.*\\.png(\\?.*)?$",
            "^/.*\\.svg(\\?.*)?$",
            "^/.*\\.xml(\\?.*)?$",
            "^/.*\\.json(\\?.*)?$",
            "^/.*\\.properties(\\?.*)?$",
            "^/.*\\.css(\\?.*)?$",
            "^/.*\\.woff2(\\?.*)?$",
            "^/.*\\.ttf(\\?.*)?$",
            "^/.*\\.ico(\\?.*)?$"
        );

        // The order inside the array does not change the outcome, because the OrRequestMatcher
        // built from it admits a request as soon as any single matcher fits.
        return ArrayUtils.addAll(
            new RequestMatcher[]{staticResources, cpiMock},
            ArrayUtils.addAll(
                    instanceMonitoringMatchers,
                    ArrayUtils.addAll(standaloneFiles, globalExtensions)
            )
        );
    }

}
