/*
 * Builds DataSourceConfig without Spring, filling its injected fields by reflection, and checks
 * the Hikari configuration of the development schema. The URL is assembled from host, port and
 * database name with currentSchema=irt_dev, and the driver class follows the database type. A
 * non-empty jdbcUrl replaces the assembled URL, and an unknown type is refused with a message
 * naming it.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;
import com.zaxxer.hikari.HikariConfig;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DataSourceConfigTest {

    @Test
    void buildsThePostgresqlUrlOfTheDevelopmentSchemaAndLetsAPlainUrlOverrideIt() {
        DataSourceConfig config = config("postgresql", "");
        HikariConfig hikariConfig = config.developmentHikariConfig();
        assertThat(hikariConfig.getJdbcUrl()).isEqualTo("jdbc:postgresql://127.0.0.1:5432/irt?currentSchema=irt_dev");
        assertThat(hikariConfig.getDriverClassName()).isEqualTo("org.postgresql.Driver");

        // The plain URL is taken as given, without the schema parameter added.
        DataSourceConfig overridden = config("postgresql", "jdbc:postgresql://127.0.0.1:5432/other");
        assertThat(overridden.developmentHikariConfig().getJdbcUrl()).isEqualTo("jdbc:postgresql://127.0.0.1:5432/other");
    }

    @Test
    void refusesAnUnknownDatabaseType() {
        // The type is checked when the Hikari configuration is built, not when the object is
        // created, so the call must sit inside the lambda.
        assertThatThrownBy(() -> config("sqlite", "").developmentHikariConfig())
            .isInstanceOf(ApplicationException.class).hasMessageContaining("sqlite");
    }

    /**
     * Field names must match the private fields exactly; ReflectionTestUtils throws if a field is
     * not found.
     */
    private static DataSourceConfig config(String type, String jdbcUrl) {
        DataSourceConfig config = new DataSourceConfig();
        ReflectionTestUtils.setField(config, "dbType", type);
        ReflectionTestUtils.setField(config, "dbHost", "127.0.0.1");
        ReflectionTestUtils.setField(config, "dbPort", "5432");
        ReflectionTestUtils.setField(config, "dbName", "irt");
        ReflectionTestUtils.setField(config, "dbUsername", "postgres");
        ReflectionTestUtils.setField(config, "dbPassword", "");
        ReflectionTestUtils.setField(config, "jdbcUrl", jdbcUrl);
        return config;
    }
}
