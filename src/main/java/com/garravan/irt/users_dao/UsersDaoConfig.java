/*
 * Declares three MyBatis mapper factory beans that differ only in their mapper interface. Each is
 * bound to the injected SqlSessionTemplate and marked primary, so injecting one of these mapper
 * types without a qualifier gets this bean.
 */
package com.garravan.irt.users_dao;

import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The default-template twins of the user mappers; their "batch" beans are declared in
 * MybatisMappersConfig.
 */
@Configuration
public class UsersDaoConfig {

    /**
     * These bean names are the ones a qualifier must use; a new mapper needs a method of this same
     * shape under its own name.
     */
    @Bean("userMapper")
    @Primary
    public MapperFactoryBean<UserMapper> userMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<UserMapper> mapper = new MapperFactoryBean<>();
        // MapperFactoryBean needs both the interface and the template set before Spring
        // initializes it, or startup fails.
        mapper.setMapperInterface(UserMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("userRoleMapper")
    @Primary
    public MapperFactoryBean<UserRoleMapper> userRoleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<UserRoleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserRoleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("irtOauthClientMapper")
    @Primary
    public MapperFactoryBean<IrtOauthClientMapper> irtOauthClientMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IrtOauthClientMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtOauthClientMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
