/*
 * Exercises AgentFieldsEncryptor's static helpers against a real agent table. A password is
 * encrypted before AgentMapper inserts it and read back as ciphertext. That ciphertext is kept
 * when an update sends the stub, and it decrypts with the same key. The key comes from a
 * GarravanCipher system property, which each test sets before and restores after, because system
 * properties are shared by the whole JVM. The second test shows that decrypting under another key
 * and encrypting with no key both throw IllegalStateException.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assumptions.assumeThat;

/**
 * An agent's secrets as AgentManagementService stores them: encrypted before the insert, decrypted
 * after reading, and kept when a client sends the stub back on update.
 */
@SpringBootTest(
    classes = {DataSourceConfig.class, MybatisMappersConfig.class}
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class AgentFieldsEncryptorTest {

    // A random organization per test instance, so the lookup by id and organization cannot match
    // another test's agent.
    private final String organizationId = UUID.randomUUID().toString();

    // The key property's value before the test, or null if it was unset.
    private String previousKey;

    @Autowired
    private AgentMapper agentMapper;

    @BeforeEach
    void setKey() {
        previousKey = System.getProperty(GarravanCipher.KEY_PROPERTY);
        System.setProperty(GarravanCipher.KEY_PROPERTY, "agent-fields-test-key");
    }

    @AfterEach
    void restoreKey() {
        // A property that was unset before is cleared rather than set back, because
        // System.setProperty rejects a null value.
        if (previousKey == null) {
            System.clearProperty(GarravanCipher.KEY_PROPERTY);
        } else {
            System.setProperty(GarravanCipher.KEY_PROPERTY, previousKey);
        }
    }

    @Test
    void storesThePasswordEncryptedReadsItBackAndKeepsItWhenTheStubComesBack() {
        Agent agent = agent("s3cret");
        // Encryption runs before serializeAdditionalData and the insert, so the row that is
        // written never holds the plain password.
        AgentFieldsEncryptor.encryptOrNullifyAgentCredentials(agent);
        agent.serializeAdditionalData();
        agentMapper.insert(agent);

        Agent stored = agentMapper.getByIdAndOrganizationId(agent.getId(), organizationId);
        String storedPassword = stored.getPassword();
        // The stored value is ciphertext: not blank, and not containing the plain password.
        assertThat(storedPassword).isNotBlank().doesNotContain("s3cret");

        // update: the client sends the stub for the unchanged password
        Agent sent = agent(Agent.PWD_STUB);
        // After these two calls, the sent agent holds the stored ciphertext unchanged, not an
        // encryption of the stub itself.
        AgentFieldsEncryptor.encryptNonStubbedPasswords(sent);
        AgentFieldsEncryptor.replaceAgentSensitiveData(sent, stored);
        assertThat(sent.getPassword()).isEqualTo(storedPassword);

        // The key set in setKey is still in place, so decryption gives back the original password.
        AgentFieldsEncryptor.decryptPasswords(stored);
        assertThat(stored.getPassword()).isEqualTo("s3cret");
    }

    @Test
    void refusesToWorkWithoutTheKeyOrWithAnotherKey() {
        Agent agent = agent("s3cret");
        AgentFieldsEncryptor.encryptPasswords(agent);

        // The agent was encrypted under the test key; with the key changed, decryption throws
        // instead of returning some other text.
        System.setProperty(GarravanCipher.KEY_PROPERTY, "another-key");
        assertThatThrownBy(() -> AgentFieldsEncryptor.decryptPasswords(agent)).isInstanceOf(IllegalStateException.class);

        // assumeThat aborts the rest of the test, as skipped rather than failed, when the
        // GarravanCipher environment variable is set.
        assumeThat(System.getenv(GarravanCipher.KEY_ENVIRONMENT_VARIABLE)).isNull();
        System.clearProperty(GarravanCipher.KEY_PROPERTY);
        // With the property cleared, encryption fails, and the message names the property to set.
        assertThatThrownBy(() -> AgentFieldsEncryptor.encryptPasswords(agent("s3cret")))
            .isInstanceOf(IllegalStateException.class).hasMessageContaining(GarravanCipher.KEY_PROPERTY);
    }

    // A CPI agent of this test's organization; only the password varies between calls.
    private Agent agent(String password) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setPlatform(Platform.CPI);
        agent.setSystemId("CPI_DEV");
        agent.setHost("tenant.example");
        agent.setUsername("user");
        agent.setPassword(password);
        return agent;
    }
}
