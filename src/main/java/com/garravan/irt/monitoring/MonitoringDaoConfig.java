/*
 * Registers the two monitoring mappers twice each: once on the default SQL session template, and
 * once on the template qualified as batchSqlSessionTemplate. The default variants are @Primary, so
 * an injection point that names no bean gets them, and the batch variants must be asked for by
 * bean name. Because each bean is a MapperFactoryBean, injecting it yields the mapper interface
 * itself, not the factory.
 */
package com.garravan.irt.monitoring;

import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The component scan also registers the DAO wrappers in the daowrapper package, which can then
 * receive these mappers.
 */
@Configuration
@ComponentScan("com.garravan.irt.monitoring.dao.daowrapper")
public class MonitoringDaoConfig {

    /**
     * Must be requested by this name or by qualifier; the session template it uses is found by its
     * own qualifier.
     */
    @Bean("batchCpiMonitoredMessageRunStepMapper")
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> batchCpiMonitoredMessageRunStepMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageRunStepMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> cpiMonitoredMessageRunStepMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    /**
     * The batch counterpart for monitored messages; it has to be named explicitly.
     */
    @Bean("batchMonitoredMessageMapper")
    public MapperFactoryBean<MonitoredMessageMapper> batchMonitoredMessageMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    /**
     * The default monitored-message mapper, taken wherever no qualifier is given.
     */
    @Bean("monitoredMessageMapper")
    @Primary
    public MapperFactoryBean<MonitoredMessageMapper> monitoredMessageMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
