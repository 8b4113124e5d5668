package com.garravan.irt.service.configuration;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.IrtOauthClientMapper;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OAuth clients of the program's own API (client credentials). The secret is shown once, at
 * registration; only its hash is stored.
 */
@Slf4j
@Service
public class IrtOauthClientService {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final IrtOauthClientMapper irtOauthClientMapper;
    /**
     * BCrypt salts each hash, so the same secret encodes differently every time. Checks must use
     * matches instead of comparing hashes.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    public IrtOauthClientService(IrtOauthClientMapper irtOauthClientMapper) {
        this.irtOauthClientMapper = irtOauthClientMapper;
    }

    @Transactional
    public RegisterOauthClientResponse registerOauthClient(RegisterOauthClientRequest request, String organizationId, String createdBy) {
        log.debug("#registerOauthClient: clientName={}, organizationId={}, createdBy={}", request.getClientName(), organizationId, createdBy);
        String clientId = UUID.randomUUID().toString();
        // 32 random bytes encode to a 43-character URL-safe secret without padding.
        byte[] secretBytes = new byte[32];
        SECURE_RANDOM.nextBytes(secretBytes);
        String clientSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secretBytes);

        IrtOauthClient irtOauthClient = new IrtOauthClient();
        // The row id and the client id are separate UUIDs; lookups go by client id.
        irtOauthClient.setId(UUID.randomUUID().toString());
        irtOauthClient.setOrganizationId(organizationId);
        irtOauthClient.setClientId(clientId);
        irtOauthClient.setClientSecretHash(passwordEncoder.encode(clientSecret));
        irtOauthClient.setClientName(request.getClientName());
        irtOauthClient.setScopes(request.getScopes());
        irtOauthClient.setCreatedBy(createdBy);
        irtOauthClient.setCreationDate(new Date());
        irtOauthClientMapper.insert(irtOauthClient);

        RegisterOauthClientResponse response = new RegisterOauthClientResponse();
        response.setClientId(clientId);
        // The plain secret leaves only through this response. It is not logged and cannot be
        // recovered from the stored hash.
        response.setClientSecret(clientSecret);
        return response;
    }

    public IrtOauthClient getByClientId(String clientId) {
        return irtOauthClientMapper.getByClientId(clientId);
    }

}
