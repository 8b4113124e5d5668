/*
 * Runs one string transformation over every secret of an agent, or copies secrets over from a
 * stored agent. Two shared walkers cover the same fields: the password, the Git password, the
 * three client secrets of the additional data and the client secret of each event mesh setting.
 * The public methods only choose the transformation or the rule for what gets replaced. Both
 * walkers end by serializing the additional data, so their edits are written back into the agent.
 * A blank value is never given to the cipher.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.AdditionalData;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts and decrypts the secrets of an agent: its password, the Git password and the client
 * secrets in the additional data. Stored agents hold them encrypted; clients send back the stub
 * {@link Agent#PWD_STUB} for a secret they did not change.
 */
public final class AgentFieldsEncryptor {

    /**
     * Only static helpers, so the private constructor keeps the class from being instantiated.
     */
    private AgentFieldsEncryptor() {
    }

    /**
     * Expects plain-text secrets. A value equal to the stub is encrypted like any other.
     */
    public static void encryptPasswords(Agent agent) {
        GarravanCipher cipher = GarravanCipher.create();
        transformSecrets(agent, value -> StringUtils.isNotBlank(value) ? cipher.encrypt(value) : value);
    }

    public static void decryptPasswords(Agent agent) {
        GarravanCipher cipher = GarravanCipher.create();
        transformSecrets(agent, value -> StringUtils.isNotBlank(value) ? cipher.decrypt(value) : value);
    }

    /**
     * Differs from encryptPasswords only in leaving the stub unchanged, so it can later be
     * recognised and replaced by the stored secret.
     */
    public static void encryptNonStubbedPasswords(Agent agent) {
        GarravanCipher cipher = GarravanCipher.create();
        transformSecrets(agent, value -> StringUtils.isNotBlank(value) && !Agent.PWD_STUB.equals(value) ? cipher.encrypt(value) : value);
    }

    /**
     * Agents whose platform works without user and password lose both; otherwise the password is
     * encrypted.
     */
    public static void encryptOrNullifyAgentCredentials(Agent agent) {
        // For such agents both fields are cleared rather than encrypted. Only the agent password
        // is handled here; the secrets in the additional data are left alone.
        if (agent.usernameAndPasswordShouldNotBeUsed()) {
            agent.setUsername(null);
            agent.setPassword(null);
        } else if (StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(GarravanCipher.create().encrypt(agent.getPassword()));
        }
    }

    /**
     * Puts the stored (encrypted) secret of the existing agent wherever the agent holds the stub.
     */
    public static void replaceAgentSensitiveData(Agent agent, Agent existedAgent) {
        copySecrets(agent, existedAgent, Agent.PWD_STUB::equals);
    }

    /**
     * Makes a supplied agent complete: new secrets are encrypted, and stubbed or missing ones are
     * taken from the stored agent.
     */
    public static void resolveAllAgentSensitiveData(Agent agent, Agent existingAgent) {
        // The order matters. Secrets copied in from the stored agent are already encrypted and
        // would be encrypted twice if the copy came first. A blank value also counts as unchanged
        // here, while replaceAgentSensitiveData replaces only the stub.
        encryptNonStubbedPasswords(agent);
        copySecrets(agent, existingAgent, value -> StringUtils.isBlank(value) || Agent.PWD_STUB.equals(value));
    }

    private static void transformSecrets(Agent agent, UnaryOperator<String> transformation) {
        AdditionalData additionalData = agent.getDeserializedAdditionalData();
        agent.setPassword(transformation.apply(agent.getPassword()));
        additionalData.setGitPassword(transformation.apply(additionalData.getGitPassword()));
        additionalData.setClientSecret(transformation.apply(additionalData.getClientSecret()));
        additionalData.setPublicApiClientSecret(transformation.apply(additionalData.getPublicApiClientSecret()));
        additionalData.setIdpApiClientSecret(transformation.apply(additionalData.getIdpApiClientSecret()));
        // An agent whose event mesh settings are null or empty skips the loop.
        if (CollectionUtils.isNotEmpty(additionalData.getEventMeshMessageClientSettings())) {
            for (EventMeshMessageClientSettings settings : additionalData.getEventMeshMessageClientSettings()) {
                settings.setClientSecret(transformation.apply(settings.getClientSecret()));
            }
        }
        agent.serializeAdditionalData();
    }

    private static void copySecrets(Agent agent, Agent existedAgent, Predicate<String> toReplace) {
        AdditionalData additionalData = agent.getDeserializedAdditionalData();
        AdditionalData existedAdditionalData = existedAgent.getDeserializedAdditionalData();
        // If the stored agent has no value for a field, a replaced field becomes null. For
        // example, a stubbed Git password with no stored Git password ends up null.
        copyIf(toReplace, agent::getPassword, agent::setPassword, existedAgent::getPassword);
        copyIf(toReplace, additionalData::getGitPassword, additionalData::setGitPassword, existedAdditionalData::getGitPassword);
        copyIf(toReplace, additionalData::getClientSecret, additionalData::setClientSecret, existedAdditionalData::getClientSecret);
        copyIf(toReplace, additionalData::getPublicApiClientSecret, additionalData::setPublicApiClientSecret, existedAdditionalData::getPublicApiClientSecret);
        copyIf(toReplace, additionalData::getIdpApiClientSecret, additionalData::setIdpApiClientSecret, existedAdditionalData::getIdpApiClientSecret);
        if (CollectionUtils.isNotEmpty(additionalData.getEventMeshMessageClientSettings())
            && CollectionUtils.isNotEmpty(existedAdditionalData.getEventMeshMessageClientSettings())) {
            // Event mesh settings are matched by component and client id.
            Map<String, String> existedSecrets = existedAdditionalData.getEventMeshMessageClientSettings().stream()
                .filter(settings -> settings.getClientSecret() != null)
                .collect(Collectors.toMap(AgentFieldsEncryptor::eventMeshKey, EventMeshMessageClientSettings::getClientSecret, (first, second) -> first));
            // Stored secrets come from the map built above. Settings without a secret are left out
            // of that map, and of two settings with the same key the first wins. A setting whose
            // key has no stored secret gets null when its value matches the rule.
            for (EventMeshMessageClientSettings settings : additionalData.getEventMeshMessageClientSettings()) {
                copyIf(toReplace, settings::getClientSecret, settings::setClientSecret, () -> existedSecrets.get(eventMeshKey(settings)));
            }
        }
        agent.serializeAdditionalData();
    }

    /**
     * Reads the current value once; the stored value is read only when the rule matches.
     */
    private static void copyIf(Predicate<String> toReplace, Supplier<String> getter, Consumer<String> setter, Supplier<String> existedGetter) {
        if (toReplace.test(getter.get())) {
            setter.accept(existedGetter.get());
        }
    }

    /**
     * Objects.toString turns a missing component into the text "null", and a missing client id
     * also concatenates as "null". Component "C" with client "id1" gives "C|id1", and two settings
     * lacking both share "null|null".
     */
    private static String eventMeshKey(EventMeshMessageClientSettings settings) {
        return Objects.toString(settings.getEventMeshComponent()) + "|" + settings.getClientId();
    }
}
