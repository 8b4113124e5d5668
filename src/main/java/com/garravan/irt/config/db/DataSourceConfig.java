/*
 * Builds the HikariCP settings for the application's database from irt.db.* properties and starts
 * the connection pool from them. Each active profile, development or production, has its own
 * HikariConfig bean that picks a JDBC driver and URL from irt.db.type. For PostgreSQL it first
 * opens one direct connection to check whether the vector extension is installed, and if so has
 * every pooled connection put public on its search_path. Spring Boot then binds
 * spring.datasource.hikari.* onto the returned config, and dataSource turns that config into the
 * pool.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Slf4j
@Profile(value = {"development", "production"})
@Configuration
public class DataSourceConfig {

    // Has no default, so startup fails if it is missing; the switch matches it case-sensitively
    // against five lowercase values.
    @Value("${irt.db.type}")
    private String dbType;

    // The NONE defaults are not checked here, so an unset host, port or name is written into the
    // URL as the text NONE.
    @Value("${irt.db.host:NONE}")
    private String dbHost;

    @Value("${irt.db.name:NONE}")
    private String dbName;

    @Value("${irt.db.port:NONE}")
    private String dbPort;

    @Value("${irt.db.username:NONE}")
    private String dbUsername;

    @Value("${irt.db.password:NONE}")
    private String dbPassword;

    // Defaults to empty; StringUtils.isNotEmpty on this field alone decides whether it replaces
    // the URL built from the parts.
    @Value("${irt.db.jdbc-url:}")
    private String jdbcUrl;

    // Only the production PostgreSQL branch reads the three ssl fields; NONE leaves that parameter
    // out of the URL.
    @Value("${irt.db.sslmode:NONE}")
    private String sslMode;

    @Value("${irt.db.sslrootcert:NONE}")
    private String sslRootCert;

    @Value("${irt.db.sslfactory:NONE}")
    private String sslFactory;

    @Bean
    @Profile("development")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig developmentHikariConfig() {

        // Created before the switch because the PostgreSQL branch may set connection init SQL on
        // it.
        HikariConfig hikariConfig = new HikariConfig();

        String driverClassName = null;
        String url = null;
        // The h2 branch replaces these with its own fixed credentials; every other branch uses the
        // properties.
        String username = dbUsername;
        String password = dbPassword;

        switch (dbType) {
            case "h2" -> {
                driverClassName = "org.h2.Driver";
                // A file database under the user's home directory, so no host, port or name is
                // needed.
                url = "jdbc:h2:~/GarravanTool/db-dev";
                username = "sa";
                password = "";
            }
            case "postgresql" -> {
                driverClassName = "org.postgresql.Driver";
                url = String.format("jdbc:postgresql://%s:%s/%s?currentSchema=irt_dev", dbHost, dbPort, dbName);
                // Probes the database once, while the bean is being built, using the URL the pool
                // will use (irt.db.jdbc-url when set) and the configured credentials. If that
                // connection fails, no search_path is set, but startup still goes on.
                applySearchPathIfPgvectorAvailable(hikariConfig, StringUtils.isNotEmpty(jdbcUrl) ? jdbcUrl : url, username, password, "irt_dev");
            }
            case "oracle" -> {
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format("jdbc:oracle:thin:@%s:%s:%s", dbHost, dbPort, dbName);
            }
            case "mssql" -> {
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                // Only the development SQL Server URL turns encryption off.
                url = String.format("jdbc:sqlserver://%s:%s;database=%s;encrypt=false", dbHost, dbPort, dbName);
            }
            case "db2" -> {
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                url = String.format("jdbc:db2://%s:%s/%s:currentSchema=IRT_DEV;", dbHost, dbPort, dbName);
            }
            // Any other value, such as "PostgreSQL" or "mysql", throws here and stops creation of
            // this bean.
            default -> throw new ApplicationException(String.format(
                "Unexpected irt.db.type property: %s, available values: %s.",
                dbType,
                "h2, postgresql, oracle, mssql, db2"
            ));
        }

        // An irt.db.jdbc-url replaces the URL built above, and the pgvector probe has already run
        // against that same URL. The driver class and credentials still come from irt.db.type.
        if (StringUtils.isNotEmpty(jdbcUrl)) {
            log.info("url is overridden by the provided plain jdbcUrl");
            url = jdbcUrl;
        }

        // The password is never logged, but the full URL is, including any sslrootcert path.
        log.info("Database type: {}, url: {}, user: {}", dbType, url, username);

        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);

        if (dbType.equals("mssql")) {
            // Makes the SQL Server driver send String parameters as non-Unicode values.
            hikariConfig.addDataSourceProperty("sendStringParametersAsUnicode", "false");
        }

        return hikariConfig;
    }

    @Bean
    @Profile("production")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig productionHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();

        String driverClassName = null;
        String url = null;
        String username = dbUsername;
        String password = dbPassword;

        switch (dbType) {
            case "h2" -> {
                driverClassName = "org.h2.Driver";
                url = "jdbc:h2:~/GarravanTool/db/2410/db";
                username = "sa";
                password = "";
            }
            case "postgresql" -> {
                driverClassName = "org.postgresql.Driver";
                StringBuilder urlBuilder = new StringBuilder(String.format("jdbc:postgresql://%s:%s/%s?currentSchema=irt", dbHost, dbPort, dbName));
                if (!"NONE".equals(sslMode)) {
                    urlBuilder.append("&sslmode=").append(sslMode);
                }
                if (!"NONE".equals(sslFactory)) {
                    urlBuilder.append("&sslfactory=").append(sslFactory);
                }
                if (!"NONE".equals(sslRootCert)) {
                    urlBuilder.append("&sslrootcert=").append(sslRootCert);
                }
                url = urlBuilder.toString();
                applySearchPathIfPgvectorAvailable(hikariConfig, StringUtils.isNotEmpty(jdbcUrl) ? jdbcUrl : url, username, password, "irt");
            }
            case "oracle" -> {
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format("jdbc:oracle:thin:@%s:%s:%s", dbHost, dbPort, dbName);
            }
            case "mssql" -> {
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = String.format("jdbc:sqlserver://%s:%s;database=%s", dbHost, dbPort, dbName);
            }
            case "db2" -> {
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                url = String.format("jdbc:db2://%s:%s/%s:currentSchema=IRT;", dbHost, dbPort, dbName);
            }
            default -> throw new ApplicationException(String.format(
                "Unexpected irt.db.type property: %s, available values: %s.",
                dbType,
                "h2, postgresql, oracle, mssql, db2"
            ));
        }

        // When the override is set, the SSL parameters appended above are dropped with the built
        // URL.
        if (StringUtils.isNotEmpty(jdbcUrl)) {
            log.info("url is overridden by the provided plain jdbcUrl");
            url = jdbcUrl;
        }

        log.info("Database type: {}, url: {}, user: {}", dbType, url, username);

        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);

        if (dbType.equals("mssql")) {
            hikariConfig.addDataSourceProperty("sendStringParametersAsUnicode", "false");
        }

        return hikariConfig;
    }

    @Bean(name = "dataSource")
    public DataSource dataSource(HikariConfig hikariConfig) {
        // The HikariDataSource constructor starts the pool at once from this config, so any
        // HikariConfig changes have to happen before this call.
        return new HikariDataSource(hikariConfig);
    }

    private boolean pgvectorExists(String jdbcUrl, String username, String password) {
        // A separate, unpooled connection that try-with-resources closes once the check is done.
        try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password)) {
            if (connection == null || connection.isClosed()) {
                log.warn("Failed to check pgvector extension because connection is null or closed");
                return false;
            }
            // pg_extension lists the extensions installed in the database the URL points to.
            String sql = "SELECT COUNT(*) FROM pg_extension WHERE extname = 'vector'";
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                 ResultSet resultSet = preparedStatement.executeQuery()) {

                // COUNT(*) without GROUP BY yields one row, so the else branch is only a guard.
                if (resultSet.next()) {
                    int extensionCount = resultSet.getInt(1);
                    return extensionCount > 0;
                } else {
                    log.warn("pgvector extension check returned no rows");
                }
            } catch (Exception exception) {
                log.warn("Error occurred while checking pgvector extension existence", exception);
            }
        } catch (Exception exception) {
            log.warn("Unable to establish connection to check pgvector extension existence", exception);
        }

        return false;
    }

    // Only called with the fixed names irt_dev and irt, which are concatenated into the SQL
    // unquoted.
    private void applySearchPathIfPgvectorAvailable(HikariConfig hikariConfig, String jdbcUrl, String username, String password, String schemaName) {
        boolean pgvectorAvailable = pgvectorExists(jdbcUrl, username, password);
        if (pgvectorAvailable) {
            // HikariCP runs this on each new physical connection; for irt it becomes "SET
            // search_path TO irt, public", so the app schema is searched first and unqualified
            // names fall back to public.
            hikariConfig.setConnectionInitSql("SET search_path TO " + schemaName + ", public");
            log.info("pgvector detected adding public schema to search_path");
        } else {
            log.info("pgvector not found no search_path modification");
        }
    }
}
