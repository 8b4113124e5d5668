/*
 * Registers two MyBatis mapper proxies for each of the statistics mapper interfaces. One is built
 * on the default SqlSessionTemplate and marked @Primary, so injection points without a qualifier
 * receive it. The other is named batch... and built on batchSqlSessionTemplate. The DAO wrappers
 * from the scanned package are constructed with both beans of their interface and choose one per
 * call through their batchMode argument.
 */
package com.garravan.irt.cpimessagestatistics;

import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsConfigMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The component scan brings in the DAO wrappers of the daowrapper package that consume these
 * mappers.
 */
@Configuration
@ComponentScan("com.garravan.irt.cpimessagestatistics.dao.daowrapper")
public class CpiMonitoringStatisticsDaoConfig {

    @Bean("batchMplStatisticsConfigMapper")
    public MapperFactoryBean<MplStatisticsConfigMapper> batchMplStatisticsConfigMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        // Spring exposes the proxy this factory bean produces for the interface, not the factory
        // bean itself.
        MapperFactoryBean<MplStatisticsConfigMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsConfigMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("mplStatisticsConfigMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsConfigMapper> mplStatisticsConfigMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsConfigMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsConfigMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    /**
     * Batch proxy of MplStatisticsMapper, built the same way as the config mapper pair.
     */
    @Bean("batchMplStatisticsMapper")
    public MapperFactoryBean<MplStatisticsMapper> batchMplStatisticsMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("mplStatisticsMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsMapper> mplStatisticsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    /**
     * Batch proxy of MplStatisticsGapMapper.
     */
    @Bean("batchMplStatisticsGapMapper")
    public MapperFactoryBean<MplStatisticsGapMapper> batchMplStatisticsGapMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsGapMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("mplStatisticsGapMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsGapMapper> mplStatisticsGapMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsGapMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
