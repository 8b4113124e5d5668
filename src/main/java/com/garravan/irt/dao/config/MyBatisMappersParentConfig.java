/*
 * Builds the MyBatis session factory from the Spring DataSource with a fixed configuration and
 * type handler package, then wraps it in a default template and a batch template.
 */
package com.garravan.irt.dao.config;

import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * One session factory for every mapper; the two templates differ only in the executor type. The
 * mapper XML files sit at their interfaces' package paths, so MyBatis loads them with the
 * interfaces.
 */
@Configuration
public class MyBatisMappersParentConfig {

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Columns such as created_date fill properties such as createdDate without explicit result
        // maps.
        configuration.setMapUnderscoreToCamelCase(true);
        // Null parameters with no jdbcType in the XML are bound as JDBC NULL instead of OTHER,
        // which some drivers reject.
        configuration.setJdbcTypeForNull(JdbcType.NULL);
        // Setters run for null columns too, so nulls overwrite field defaults.
        configuration.setCallSettersOnNulls(true);

        SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
        factoryBean.setDataSource(dataSource);
        factoryBean.setConfiguration(configuration);
        factoryBean.setTypeHandlersPackage("com.garravan.irt.dao.typehandler");
        return factoryBean.getObject();
    }

    @Bean
    @Primary
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    /**
     * Statements here are queued until flush or commit, so the update counts it returns are not
     * real row counts.
     */
    @Bean("batchSqlSessionTemplate")
    public SqlSessionTemplate batchSqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }
}
