/*
 * Registers MyBatis mapper proxies in the Spring context and four Jackson ObjectMapper beans. For
 * most mapper interfaces it declares two beans. One uses the default SqlSessionTemplate and is
 * marked @Primary. The other uses the template qualified as "batchSqlSessionTemplate" and is named
 * with a "batch" prefix. Every mapper factory method follows the same steps: create a
 * MapperFactoryBean, set the mapper interface, set the template and return the factory, after
 * which Spring exposes the factory's proxy rather than the factory itself. The ObjectMapper beans
 * share the same lenient read and write defaults and differ only in indentation, XML output or
 * null handling.
 */
package com.garravan.irt.dao.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.cpimessagestatistics.CpiMonitoringStatisticsDaoConfig;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AgentToNamingConventionRuleTagMapper;
import com.garravan.irt.dao.AgentVersionChangeInfoMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.B2BMigrationItemMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.CertificateMapper;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.CredentialMapper;
import com.garravan.irt.dao.DatabaseChangeLogMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.IflowEmbeddingCreationBatchMapper;
import com.garravan.irt.dao.IflowSearchContentEmbeddingMapper;
import com.garravan.irt.dao.IflowSearchContentMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.IrtLicenseMapper;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.OrganizationMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.TaggingRuleToAgentLinkMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.TrackedObjectPayloadMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportHistoryEdgeMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.TransportsOverviewMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.dao.migration.Migration_2108_Mapper;
import com.garravan.irt.dao.migration.Migration_2_11_Mapper;
import com.garravan.irt.dao.migration.Migration_2_13_Mapper;
import com.garravan.irt.dao.migration.Migration_2_15_Mapper;
import com.garravan.irt.monitoring.MonitoringDaoConfig;
import com.garravan.irt.users_dao.UsersDaoConfig;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

@Configuration
@lombok.extern.slf4j.Slf4j
@DependsOn("liquibase")
@Import({UsersDaoConfig.class, MyBatisMappersParentConfig.class, CpiMonitoringStatisticsDaoConfig.class, MonitoringDaoConfig.class})
@ComponentScan("com.garravan.irt.dao.daowrapper")
public class MybatisMappersConfig {

    // Batch-bound AuditEntryMapper. Because the primary sibling below wins unqualified injection,
    // code that wants this instance must ask for it explicitly with
    // @Qualifier("batchAuditEntryMapper"). Every call on the resulting proxy runs through the
    // batch template's sessions and executor settings.
    @Bean("batchAuditEntryMapper")
    public MapperFactoryBean<AuditEntryMapper> batchAuditEntryMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        // A MapperFactoryBean is returned rather than an AuditEntryMapper. Spring calls getObject
        // on it, so injection points typed as AuditEntryMapper receive the generated proxy. Only a
        // lookup of "&batchAuditEntryMapper" returns the factory itself.
        MapperFactoryBean<AuditEntryMapper> mapper = new MapperFactoryBean<>();
        // Both setters must run before the factory is returned. MapperFactoryBean's initialisation
        // check rejects a factory with no mapper interface or no SqlSessionTemplate, and that
        // failure aborts context startup.
        mapper.setMapperInterface(AuditEntryMapper.class);
        // The template chosen here is the only thing that separates this bean from its primary
        // twin. Swapping the template changes which session and executor every statement of this
        // mapper uses.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // @Primary makes this the bean handed to any unqualified AuditEntryMapper injection point. For
    // example, @Autowired AuditEntryMapper m resolves here and not to "batchAuditEntryMapper",
    // even though both match by type.
    @Bean("auditEntryMapper")
    @Primary
    public MapperFactoryBean<AuditEntryMapper> auditEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AuditEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AuditEntryMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The bean name comes from the @Bean string, not from the method name. Renaming the method is
    // harmless, but changing "batchAgentMapper" breaks every @Qualifier that refers to it.
    @Bean("batchAgentMapper")
    public MapperFactoryBean<AgentMapper> batchAgentMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        // Each call creates a new factory, so the batch and primary AgentMapper proxies never
        // share the factory object. They share only what their templates share.
        MapperFactoryBean<AgentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary AgentMapper. Constructor or field injection of AgentMapper without a qualifier
    // receives this proxy, so calls take part in the Spring-managed transaction of the caller
    // through the default template.
    @Bean("agentMapper")
    @Primary
    public MapperFactoryBean<AgentMapper> agentMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound PropertyMapper. The proxy is a singleton shared by all threads, which works
    // because SqlSessionTemplate is thread-safe and obtains a session per call or per transaction
    // rather than keeping one open.
    @Bean("batchPropertyMapper")
    public MapperFactoryBean<PropertyMapper> batchPropertyMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<PropertyMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(PropertyMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary PropertyMapper. When it is used outside a Spring transaction, SqlSessionTemplate
    // commits each statement on its own session as soon as the call returns. Inside a transaction,
    // the commit waits for the surrounding transaction.
    @Bean("propertyMapper")
    @Primary
    public MapperFactoryBean<PropertyMapper> propertyMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<PropertyMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(PropertyMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MessageMapper, reached only by the name "batchMessageMapper". Any statements
    // issued through it follow the batch template's configuration rather than the default one.
    @Bean("batchMessageMapper")
    public MapperFactoryBean<MessageMapper> batchMessageMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary MessageMapper. Exceptions thrown by MyBatis through this proxy are translated by the
    // template into Spring DataAccessException subclasses, so callers can catch those instead of
    // raw persistence exceptions.
    @Bean("messageMapper")
    @Primary
    public MapperFactoryBean<MessageMapper> messageMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MessageDataMapper. Like every mapper pair here, it exposes the same interface
    // methods as its primary sibling, and only the template behind the calls differs.
    @Bean("batchMessageDataMapper")
    public MapperFactoryBean<MessageDataMapper> batchMessageDataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MessageDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary MessageDataMapper. Since it is declared after its batch twin, this shows that
    // declaration order does not decide precedence: @Primary alone does.
    @Bean("messageDataMapper")
    @Primary
    public MapperFactoryBean<MessageDataMapper> messageDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TestRunResultMapper. If the interface is not yet registered in the MyBatis
    // Configuration behind the template, MapperFactoryBean registers it during initialisation,
    // because addToConfig is left at its default of true.
    @Bean("batchTestRunResultMapper")
    public MapperFactoryBean<TestRunResultMapper> batchTestRunResultMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TestRunResultMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunResultMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TestRunResultMapper. Registration in the MyBatis Configuration also loads the
    // interface's annotated statements and a same-named XML mapper resource if one exists on the
    // classpath, so errors in those surface at startup.
    @Bean("testRunResultMapper")
    @Primary
    public MapperFactoryBean<TestRunResultMapper> testRunResultMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestRunResultMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunResultMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound RecordingRequestMapper, selected with @Qualifier("batchRecordingRequestMapper").
    // Without that qualifier, an injection point of this type gets the primary bean instead.
    @Bean("batchRecordingRequestMapper")
    public MapperFactoryBean<RecordingRequestMapper> batchRecordingRequestMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        // Type argument and setMapperInterface must name the same interface. The generic only
        // informs the compiler, while the interface passed here decides which proxy is built.
        MapperFactoryBean<RecordingRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RecordingRequestMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary RecordingRequestMapper, wired to the default template so that its calls follow the
    // normal per-call or per-transaction session handling.
    @Bean("recordingRequestMapper")
    @Primary
    public MapperFactoryBean<RecordingRequestMapper> recordingRequestMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<RecordingRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RecordingRequestMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TestingTemplateMapper. Because the factory is a singleton FactoryBean, Spring
    // asks it for its object once and reuses the resulting proxy for all injections of this name.
    @Bean("batchTestingTemplateMapper")
    public MapperFactoryBean<TestingTemplateMapper> batchTestingTemplateMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TestingTemplateMapper. Services that do not care about execution mode receive this
    // one by type, with no qualifier needed.
    @Bean("testingTemplateMapper")
    @Primary
    public MapperFactoryBean<TestingTemplateMapper> testingTemplateMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TestingTemplateRunMapper. Keeping the interface argument and template in step
    // with the primary sibling is what lets callers switch modes by changing only the qualifier.
    @Bean("batchTestingTemplateRunMapper")
    public MapperFactoryBean<TestingTemplateRunMapper> batchTestingTemplateRunMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TestingTemplateRunMapper. It has the same interface as the batch bean, so swapping
    // between them needs only a @Qualifier change at the injection point.
    @Bean("testingTemplateRunMapper")
    @Primary
    public MapperFactoryBean<TestingTemplateRunMapper> testingTemplateRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TestRunMapper. The qualifier on the parameter ties it to the batch template
    // regardless of the parameter's own name.
    @Bean("batchTestRunMapper")
    public MapperFactoryBean<TestRunMapper> batchTestRunMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TestRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TestRunMapper. Removing @Primary here would leave two TestRunMapper candidates, and
    // every unqualified injection of that type would fail at startup with an ambiguity error.
    @Bean("testRunMapper")
    @Primary
    public MapperFactoryBean<TestRunMapper> testRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound IntegrationObjectMapper, whose statements run on sessions opened from the batch
    // template.
    @Bean("batchIntegrationObjectMapper")
    public MapperFactoryBean<IntegrationObjectMapper> batchIntegrationObjectMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<IntegrationObjectMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary IntegrationObjectMapper for ordinary by-type injection.
    @Bean("integrationObjectMapper")
    @Primary
    public MapperFactoryBean<IntegrationObjectMapper> integrationObjectMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IntegrationObjectMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ProIntegrationObjectDataMapper. The interface type is fixed here, so a lookup by
    // name returns an object castable to ProIntegrationObjectDataMapper, not to the factory type.
    @Bean("batchProIntegrationObjectDataMapper")
    public MapperFactoryBean<ProIntegrationObjectDataMapper> batchProIntegrationObjectDataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ProIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ProIntegrationObjectDataMapper. Its session lifecycle is managed entirely by the
    // injected template, so callers never open or close sessions themselves.
    @Bean("proIntegrationObjectDataMapper")
    @Primary
    public MapperFactoryBean<ProIntegrationObjectDataMapper> proIntegrationObjectDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound CpiIntegrationObjectDataMapper, available only through the
    // "batchCpiIntegrationObjectDataMapper" name.
    @Bean("batchCpiIntegrationObjectDataMapper")
    public MapperFactoryBean<CpiIntegrationObjectDataMapper> batchCpiIntegrationObjectDataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CpiIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary CpiIntegrationObjectDataMapper. Any mapper method called outside a transaction
    // commits immediately, as described for the other primary beans.
    @Bean("cpiIntegrationObjectDataMapper")
    @Primary
    public MapperFactoryBean<CpiIntegrationObjectDataMapper> cpiIntegrationObjectDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ExternalConfigurationStoreEntryMapper. The long bean name must be copied exactly
    // into any @Qualifier, because lookup compares the whole string.
    @Bean("batchExternalConfigurationStoreEntryMapper")
    public MapperFactoryBean<ExternalConfigurationStoreEntryMapper> batchExternalConfigurationStoreEntryMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ExternalConfigurationStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalConfigurationStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ExternalConfigurationStoreEntryMapper, which is the default for by-type injection of
    // this interface.
    @Bean("externalConfigurationStoreEntryMapper")
    @Primary
    public MapperFactoryBean<ExternalConfigurationStoreEntryMapper> externalConfigurationStoreEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ExternalConfigurationStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalConfigurationStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound BlobStoreEntryMapper. The proxy forwards each call to the template, which
    // decides whether an existing transactional session is reused or a new one is opened.
    @Bean("batchBlobStoreEntryMapper")
    public MapperFactoryBean<BlobStoreEntryMapper> batchBlobStoreEntryMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<BlobStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(BlobStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary BlobStoreEntryMapper, bound to the default template.
    @Bean("blobStoreEntryMapper")
    @Primary
    public MapperFactoryBean<BlobStoreEntryMapper> blobStoreEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<BlobStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(BlobStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound UserMapper. This class declares no @Primary UserMapper, so it gives unqualified
    // UserMapper injection points no tie-breaker of its own.
    @Bean("batchUserMapper")
    public MapperFactoryBean<UserMapper> batchUserMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<UserMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Batch-bound OrganizationMapper; the matching primary bean follows directly.
    @Bean("batchOrganizationMapper")
    public MapperFactoryBean<OrganizationMapper> batchOrganizationMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<OrganizationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(OrganizationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary OrganizationMapper. The same mapper interface on two templates yields two
    // independent proxies, and neither shares a session with the other outside a common
    // transaction.
    @Bean("organizationMapper")
    @Primary
    public MapperFactoryBean<OrganizationMapper> organizationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<OrganizationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(OrganizationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The registered name is "batchTestCaseMapper", taken from the annotation. The method's own
    // spelling, batchtestCaseMapper, plays no part in lookups.
    @Bean("batchTestCaseMapper")
    public MapperFactoryBean<TestCaseMapper> batchtestCaseMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestCaseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TestCaseMapper. It wins by-type injection over the batch variant declared just
    // above.
    @Bean("testCaseMapper")
    @Primary
    public MapperFactoryBean<TestCaseMapper> testCaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }


    // Batch-bound UserRoleMapper. As with UserMapper, this class supplies only the batch bean for
    // this interface.
    @Bean("batchUserRoleMapper")
    public MapperFactoryBean<UserRoleMapper> batchUserRoleMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<UserRoleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserRoleMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TrackedObjectsMapper, selected by @Qualifier("batchTrackedObjectsMapper").
    @Bean("batchTrackedObjectsMapper")
    public MapperFactoryBean<TrackedObjectsMapper> batchTrackedObjectsMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectsMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TrackedObjectsMapper. The factory's generic return type lets Spring match it against
    // TrackedObjectsMapper injection points.
    @Bean("trackedObjectsMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectsMapper> trackedObjectsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }


    // Batch-bound TrackedObjectNameMappingMapper. Only the template differs from the primary
    // sibling below.
    @Bean("batchTrackedObjectNameMappingMapper")
    public MapperFactoryBean<TrackedObjectNameMappingMapper> batchTrackedObjectNameMappingMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectNameMappingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectNameMappingMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TrackedObjectNameMappingMapper for default injection.
    @Bean("trackedObjectNameMappingMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectNameMappingMapper> trackedObjectNameMappingMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectNameMappingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectNameMappingMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ConsumerMapper. Code needing the batch template's behaviour for consumers must
    // name this bean explicitly.
    @Bean("batchConsumerMapper")
    public MapperFactoryBean<ConsumerMapper> batchConsumerMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ConsumerMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ConsumerMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ConsumerMapper, wired to the default SqlSessionTemplate.
    @Bean("consumerMapper")
    @Primary
    public MapperFactoryBean<ConsumerMapper> consumerMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ConsumerMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ConsumerMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound RuleMapper. Mistyping the qualifier string leads to a "no qualifying bean"
    // failure at startup, not to a silent fallback.
    @Bean("batchRuleMapper")
    public MapperFactoryBean<RuleMapper> batchRuleMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<RuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RuleMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary RuleMapper for unqualified injection.
    @Bean("ruleMapper")
    @Primary
    public MapperFactoryBean<RuleMapper> ruleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<RuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound AlertMapper, routed through the batch template.
    @Bean("batchAlertMapper")
    public MapperFactoryBean<AlertMapper> batchAlertMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<AlertMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AlertMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary AlertMapper. Services depending on AlertMapper by type share this single proxy
    // instance.
    @Bean("alertMapper")
    @Primary
    public MapperFactoryBean<AlertMapper> alertMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AlertMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AlertMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ProAlertMetadataMapper. Each alert metadata interface (Pro, Cpi, ApiManagement,
    // Metric) gets its own pair, so they can be injected independently.
    @Bean("batchProAlertMetadataMapper")
    public MapperFactoryBean<ProAlertMetadataMapper> batchProAlertMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ProAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ProAlertMetadataMapper, the default candidate for its type.
    @Bean("proAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<ProAlertMetadataMapper> proAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound CpiAlertMetadataMapper, available under "batchCpiAlertMetadataMapper".
    @Bean("batchCpiAlertMetadataMapper")
    public MapperFactoryBean<CpiAlertMetadataMapper> batchCpiAlertMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CpiAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary CpiAlertMetadataMapper. Its exceptions reach callers as translated
    // DataAccessExceptions through the default template.
    @Bean("cpiAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<CpiAlertMetadataMapper> cpiAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }


    // Batch-bound ApiManagementAlertMetadataMapper, built in the same four steps as every other
    // mapper bean here.
    @Bean("batchApiManagementAlertMetadataMapper")
    public MapperFactoryBean<ApiManagementAlertMetadataMapper> batchApiManagementAlertMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ApiManagementAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ApiManagementAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ApiManagementAlertMetadataMapper for by-type wiring.
    @Bean("apiManagementAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<ApiManagementAlertMetadataMapper> apiManagementAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ApiManagementAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ApiManagementAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }


    // Batch-bound MetricAlertMetadataMapper, reached by its explicit bean name.
    @Bean("batchMetricAlertMetadataMapper")
    public MapperFactoryBean<MetricAlertMetadataMapper> batchMetricAlertMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MetricAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary MetricAlertMetadataMapper. Using the default template keeps its calls inside
    // whatever Spring transaction the caller has open.
    @Bean("metricAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<MetricAlertMetadataMapper> metricAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MetricAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ReprocessMapper. Its statements go through the batch template and its executor
    // settings, not those of the default template.
    @Bean("batchReprocessMapper")
    public MapperFactoryBean<ReprocessMapper> batchReprocessMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ReprocessMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReprocessMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ReprocessMapper for unqualified injection points.
    @Bean("reprocessMapper")
    @Primary
    public MapperFactoryBean<ReprocessMapper> reprocessMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ReprocessMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReprocessMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TicketMapper, selected with @Qualifier("batchTicketMapper").
    @Bean("batchTicketMapper")
    public MapperFactoryBean<TicketMapper> batchTicketMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TicketMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TicketMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TicketMapper, bound to the default template.
    @Bean("ticketMapper")
    @Primary
    public MapperFactoryBean<TicketMapper> ticketMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TicketMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TicketMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ExternalIntegrationMapper. Like its siblings, it is initialised only after the
    // "liquibase" bean, as required by the class-level @DependsOn.
    @Bean("batchExternalIntegrationMapper")
    public MapperFactoryBean<ExternalIntegrationMapper> batchExternalIntegrationMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ExternalIntegrationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalIntegrationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ExternalIntegrationMapper, the default for by-type lookups.
    @Bean("externalIntegrationMapper")
    @Primary
    public MapperFactoryBean<ExternalIntegrationMapper> externalIntegrationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ExternalIntegrationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalIntegrationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound LandscapeMapper, which uses sessions from the batch template.
    @Bean("batchLandscapeMapper")
    public MapperFactoryBean<LandscapeMapper> batchLandscapeMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<LandscapeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(LandscapeMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary LandscapeMapper. Removing either bean of this pair changes which proxy unqualified
    // callers get, or whether the batch one can be found at all.
    @Bean("landscapeMapper")
    @Primary
    public MapperFactoryBean<LandscapeMapper> landscapeMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<LandscapeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(LandscapeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TransportMapper. It is separate from the TransportConfiguration,
    // TransportHistoryEdge and TransportsOverview mappers, each of which has its own pair.
    @Bean("batchTransportMapper")
    public MapperFactoryBean<TransportMapper> batchTransportMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TransportMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TransportMapper for default injection.
    @Bean("transportMapper")
    @Primary
    public MapperFactoryBean<TransportMapper> transportMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TransportConfigurationMapper, reached through the
    // "batchTransportConfigurationMapper" qualifier.
    @Bean("batchTransportConfigurationMapper")
    public MapperFactoryBean<TransportConfigurationMapper> batchTransportConfigurationMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TransportConfigurationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportConfigurationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TransportConfigurationMapper, bound to the default template.
    @Bean("transportConfigurationMapper")
    @Primary
    public MapperFactoryBean<TransportConfigurationMapper> transportConfigurationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportConfigurationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportConfigurationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MetricMapper. The blank line before the return has no effect: the factory is
    // complete once both setters have run.
    @Bean("batchMetricMapper")
    public MapperFactoryBean<MetricMapper> batchMetricMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MetricMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);

        return mapper;
    }

    // Primary MetricMapper for unqualified MetricMapper injection.
    @Bean("metricMapper")
    @Primary
    public MapperFactoryBean<MetricMapper> metricMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MetricMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MessageMonitorFilterMapper, routed through the batch template.
    @Bean("batchMessageMonitorFilterMapper")
    public MapperFactoryBean<MessageMonitorFilterMapper> batchMessageMonitorFilterMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MessageMonitorFilterMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMonitorFilterMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary MessageMonitorFilterMapper, the default candidate for this interface.
    @Bean("messageMonitorFilterMapper")
    @Primary
    public MapperFactoryBean<MessageMonitorFilterMapper> messageMonitorFilterMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageMonitorFilterMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMonitorFilterMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound IrtOauthClientMapper. This class declares no primary twin for it, so injecting
    // by type relies on whatever other candidates the context holds.
    @Bean("batchIrtOauthClientMapper")
    public MapperFactoryBean<IrtOauthClientMapper> batchIrtOauthClientMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<IrtOauthClientMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtOauthClientMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ReleaseMapper, selected by its explicit name.
    @Bean("batchReleaseMapper")
    public MapperFactoryBean<ReleaseMapper> batchReleaseMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ReleaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReleaseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ReleaseMapper, which receives the default template by type.
    @Bean("releaseMapper")
    @Primary
    public MapperFactoryBean<ReleaseMapper> releaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ReleaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReleaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound IrtLicenseMapper, wired through the batch template.
    @Bean("batchIrtLicenseMapper")
    public MapperFactoryBean<IrtLicenseMapper> batchIrtLicenseMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<IrtLicenseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtLicenseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary IrtLicenseMapper for by-type injection.
    @Bean("irtLicenseMapper")
    @Primary
    public MapperFactoryBean<IrtLicenseMapper> irtLicenseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IrtLicenseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtLicenseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ComparisonSettingsMapper, available as "batchComparisonSettingsMapper".
    @Bean("batchComparisonSettingsMapper")
    public MapperFactoryBean<ComparisonSettingsMapper> batchComparisonSettingsMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ComparisonSettingsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ComparisonSettingsMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary ComparisonSettingsMapper, bound to the default template.
    @Bean("comparisonSettingsMapper")
    @Primary
    public MapperFactoryBean<ComparisonSettingsMapper> comparisonSettingsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ComparisonSettingsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ComparisonSettingsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TagMapper. Its interface and template setup mirror the primary TagMapper below.
    @Bean("batchTagMapper")
    public MapperFactoryBean<TagMapper> batchTagMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<TagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TagMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary TagMapper for unqualified injection.
    @Bean("tagMapper")
    @Primary
    public MapperFactoryBean<TagMapper> tagMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Default JSON mapper. The bean name falls back to the method name, "jsonObjectMapper".
    // @Primary makes it the ObjectMapper injected wherever no qualifier is given, including ahead
    // of the XML mapper, whose declared type is also ObjectMapper.
    @Bean
    @Primary
    public ObjectMapper jsonObjectMapper() {
        // A fresh instance is created for each mapper bean, so changing settings on one, for
        // example by enabling a feature at runtime, never affects the other three.
        ObjectMapper jsonMapper = new ObjectMapper();
        // Jdk8Module teaches Jackson the java.util.Optional types. For example, Optional.of("x")
        // is written as "x" and Optional.empty() as null, instead of being treated as a bean with
        // properties.
        jsonMapper.registerModule(new Jdk8Module());
        // With this setting off, unknown JSON fields are ignored on read. For example,
        // {"id":1,"extra":2} binds to a class that has only an id property, instead of throwing.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // With this setting off, an object with no serialisable properties is written as {}
        // instead of causing a serialisation exception.
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return jsonMapper;
    }

    // XML mapper, injected only through @Qualifier("xmlObjectMapper"). XmlMapper extends
    // ObjectMapper, so it can be assigned to ObjectMapper while still reading and writing XML.
    @Bean("xmlObjectMapper")
    public ObjectMapper xmlObjectMapper() {
        ObjectMapper xmlMapper = new XmlMapper();
        // Gets the same Optional support and lenient read and empty-bean settings as the JSON
        // mappers, so one model class behaves alike in both formats.
        xmlMapper.registerModule(new Jdk8Module());
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        xmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Indented output puts each XML element on its own line. This changes only whitespace, not
        // the element content that is parsed back.
        xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return xmlMapper;
    }

    // JSON mapper for human-readable output, selected by the name
    // "jsonObjectMapperWithIndentOutput". It reads JSON exactly as the primary mapper does, and
    // only its writing differs.
    @Bean("jsonObjectMapperWithIndentOutput")
    public ObjectMapper jsonObjectMapperWithIndentOutput() {
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // INDENT_OUTPUT writes {"a":1} as a multi-line object with the field on its own indented
        // line. Any byte-for-byte comparison against compact JSON would therefore differ.
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return jsonMapper;
    }

    // Looked up by its annotation name, "jsonObjectMapperWithNonNullFieldsInclusion", not by the
    // method name. All other settings match the primary JSON mapper.
    @Bean("jsonObjectMapperWithNonNullFieldsInclusion")
    public ObjectMapper jsonObjectMapperWithNonEmptyFieldsInclusion() {
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // NON_NULL drops only null properties. For example, an object with a = null and b = "" is
        // written as {"b":""}, so empty strings and empty collections are still emitted.
        // Optional.empty() from Jdk8Module is still written as null under this rule.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return jsonMapper;
    }

    // Batch-bound Migration_2_11_Mapper from the dao.migration package, wired the same way as the
    // domain mappers.
    @Bean("batchMigration_2_11_Mapper")
    public MapperFactoryBean<Migration_2_11_Mapper> batchMigration_2_11_Mapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<Migration_2_11_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_11_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary Migration_2_11_Mapper for unqualified injection.
    @Bean("migration_2_11_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_11_Mapper> migration_2_11_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2_11_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_11_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound Migration_2_13_Mapper, selected by "batchMigration_2_13_Mapper".
    @Bean("batchMigration_2_13_Mapper")
    public MapperFactoryBean<Migration_2_13_Mapper> batchMigration_2_13_Mapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<Migration_2_13_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_13_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary Migration_2_13_Mapper, bound to the default template.
    @Bean("migration_2_13_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_13_Mapper> migration_2_13_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2_13_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_13_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Migration_2_15_Mapper is declared only in this batch-template form in this class.
    @Bean("batchMigration_2_15_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_15_Mapper> batchMigration_2_15_Mapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<Migration_2_15_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_15_Mapper.class);
        // The @Qualifier on the parameter binds this proxy to the batch template, whatever
        // precedence the annotations above give the bean itself.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MessageRunMapper, reached by its explicit name.
    @Bean("batchMessageRunMapper")
    public MapperFactoryBean<MessageRunMapper> batchMessageRunMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary MessageRunMapper for by-type injection.
    @Bean("messageRunMapper")
    @Primary
    public MapperFactoryBean<MessageRunMapper> messageRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound Migration_2108_Mapper, whose name follows its interface, so the qualifier is
    // "batchMigration_2108_Mapper".
    @Bean("batchMigration_2108_Mapper")
    public MapperFactoryBean<Migration_2108_Mapper> batchMigration_2108_Mapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<Migration_2108_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2108_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary Migration_2108_Mapper, bound to the default template.
    @Bean("migration_2108_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2108_Mapper> migration_2108_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2108_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2108_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The parameter is named sqlSessionTemplate, but the @Qualifier alone decides which template
    // is injected. This bean therefore still uses "batchSqlSessionTemplate".
    @Bean("batchAgentToNamingConventionRuleTagMapper")
    public MapperFactoryBean<AgentToNamingConventionRuleTagMapper> batchAgentToNamingConventionRuleTagMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<AgentToNamingConventionRuleTagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentToNamingConventionRuleTagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary AgentToNamingConventionRuleTagMapper. Here the unqualified parameter with the same
    // name gets the default template by type.
    @Bean("agentToNamingConventionRuleTagMapper")
    @Primary
    public MapperFactoryBean<AgentToNamingConventionRuleTagMapper> agentToNamingConventionRuleTagMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentToNamingConventionRuleTagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentToNamingConventionRuleTagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound NamingConventionRulesMapper. As above, the qualifier, not the parameter name,
    // selects the batch template.
    @Bean("batchNamingConventionRulesMapper")
    public MapperFactoryBean<NamingConventionRulesMapper> batchNamingConventionRulesMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<NamingConventionRulesMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(NamingConventionRulesMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary NamingConventionRulesMapper for unqualified injection.
    @Bean("namingConventionRulesMapper")
    @Primary
    public MapperFactoryBean<NamingConventionRulesMapper> namingConventionRulesMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<NamingConventionRulesMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(NamingConventionRulesMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary TransportHistoryEdgeMapper, declared before its batch twin. Spring resolves
    // precedence from @Primary, so the order of the two methods does not matter.
    @Bean("transportHistoryEdgeMapper")
    @Primary
    public MapperFactoryBean<TransportHistoryEdgeMapper> transportHistoryEdgeMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportHistoryEdgeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportHistoryEdgeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TransportHistoryEdgeMapper, which needs
    // @Qualifier("batchTransportHistoryEdgeMapper") at the injection point.
    @Bean("batchTransportHistoryEdgeMapper")
    public MapperFactoryBean<TransportHistoryEdgeMapper> batchTransportHistoryEdgeMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TransportHistoryEdgeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportHistoryEdgeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary TransportsOverviewMapper, the default for this interface.
    @Bean("transportsOverviewMapper")
    @Primary
    public MapperFactoryBean<TransportsOverviewMapper> transportsOverviewMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportsOverviewMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportsOverviewMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TransportsOverviewMapper, whose parameter is qualified to the batch template.
    @Bean("batchTransportsOverviewMapper")
    public MapperFactoryBean<TransportsOverviewMapper> batchTransportsOverviewMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TransportsOverviewMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportsOverviewMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary TrackedObjectPayloadMapper, bound to the default template.
    @Bean("trackedObjectPayloadMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectPayloadMapper> trackedObjectPayloadMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectPayloadMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectPayloadMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TrackedObjectPayloadMapper, reached as "batchTrackedObjectPayloadMapper".
    @Bean("batchTrackedObjectPayloadMapper")
    public MapperFactoryBean<TrackedObjectPayloadMapper> batchTrackedObjectPayloadMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TrackedObjectPayloadMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectPayloadMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary MigrationTemplateMapper for by-type injection.
    @Bean("migrationTemplateMapper")
    @Primary
    public MapperFactoryBean<MigrationTemplateMapper> migrationTemplateMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MigrationTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MigrationTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound MigrationTemplateMapper, whose statements run through the batch template.
    @Bean("batchMigrationTemplateMapper")
    public MapperFactoryBean<MigrationTemplateMapper> batchMigrationTemplateMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<MigrationTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MigrationTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary AgentVersionChangeInfoMapper, bound to the default template.
    @Bean("agentVersionChangeInfoMapper")
    @Primary
    public MapperFactoryBean<AgentVersionChangeInfoMapper> agentVersionChangeInfoMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentVersionChangeInfoMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentVersionChangeInfoMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound AgentVersionChangeInfoMapper, selected by its explicit bean name.
    @Bean("batchAgentVersionChangeInfoMapper")
    public MapperFactoryBean<AgentVersionChangeInfoMapper> batchAgentVersionChangeInfoMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<AgentVersionChangeInfoMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentVersionChangeInfoMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary CpiEndpointMapper for unqualified injection.
    @Bean("cpiEndpointMapper")
    @Primary
    public MapperFactoryBean<CpiEndpointMapper> cpiEndpointMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiEndpointMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiEndpointMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound CpiEndpointMapper. The qualifier ties it to the batch template even though the
    // parameter shares the primary bean's parameter name.
    @Bean("batchCpiEndpointMapper")
    public MapperFactoryBean<CpiEndpointMapper> batchCpiEndpointMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiEndpointMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiEndpointMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary TaggingRuleMapper, bound to the default template.
    @Bean("taggingRuleMapper")
    @Primary
    public MapperFactoryBean<TaggingRuleMapper> taggingRuleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TaggingRuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TaggingRuleMapper, reached as "batchTaggingRuleMapper".
    @Bean("batchTaggingRuleMapper")
    public MapperFactoryBean<TaggingRuleMapper> batchTaggingRuleMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TaggingRuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary TaggingRuleToAgentLinkMapper for by-type injection.
    @Bean("taggingRuleToAgentLinkMapper")
    @Primary
    public MapperFactoryBean<TaggingRuleToAgentLinkMapper> taggingRuleToAgentLinkMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TaggingRuleToAgentLinkMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleToAgentLinkMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound TaggingRuleToAgentLinkMapper, whose statements run through the batch template.
    @Bean("batchTaggingRuleToAgentLinkMapper")
    public MapperFactoryBean<TaggingRuleToAgentLinkMapper> batchTaggingRuleToAgentLinkMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TaggingRuleToAgentLinkMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleToAgentLinkMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary ScriptTestCaseMapper. It is a separate interface from TestCaseMapper, so each has
    // its own pair of beans.
    @Bean("scriptTestCaseMapper")
    @Primary
    public MapperFactoryBean<ScriptTestCaseMapper> scriptTestCaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ScriptTestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ScriptTestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ScriptTestCaseMapper, selected by its explicit name.
    @Bean("batchScriptTestCaseMapper")
    public MapperFactoryBean<ScriptTestCaseMapper> batchScriptTestCaseMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ScriptTestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ScriptTestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary ObjectVersionChangedByGarravanMapper, bound to the default template.
    @Bean("objectVersionChangedByGarravanMapper")
    @Primary
    public MapperFactoryBean<ObjectVersionChangedByGarravanMapper> objectVersionChangedByGarravanMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ObjectVersionChangedByGarravanMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ObjectVersionChangedByGarravanMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound ObjectVersionChangedByGarravanMapper, which needs its full bean name in any
    // qualifier.
    @Bean("batchObjectVersionChangedByGarravanMapper")
    public MapperFactoryBean<ObjectVersionChangedByGarravanMapper> batchObjectVersionChangedByGarravanMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<ObjectVersionChangedByGarravanMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ObjectVersionChangedByGarravanMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Primary SecurityContentCredentialMapper for unqualified injection.
    @Bean("securityContentCredentialMapper")
    @Primary
    public MapperFactoryBean<SecurityContentCredentialMapper> securityContentCredentialMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<SecurityContentCredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SecurityContentCredentialMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound SecurityContentCredentialMapper, routed through the batch template.
    @Bean("batchSecurityContentCredentialMapper")
    public MapperFactoryBean<SecurityContentCredentialMapper> batchSecurityContentCredentialMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<SecurityContentCredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SecurityContentCredentialMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound CertificateMapper, reached as "batchCertificateMapper".
    @Bean("batchCertificateMapper")
    public MapperFactoryBean<CertificateMapper> batchCertificateMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CertificateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CertificateMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary CertificateMapper, bound to the default template.
    @Bean("certificateMapper")
    @Primary
    public MapperFactoryBean<CertificateMapper> certificateMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CertificateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CertificateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound CredentialMapper. It is distinct from SecurityContentCredentialMapper, and each
    // interface has its own proxies.
    @Bean("batchCredentialMapper")
    public MapperFactoryBean<CredentialMapper> batchCredentialMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CredentialMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary CredentialMapper for by-type injection.
    @Bean("credentialMapper")
    @Primary
    public MapperFactoryBean<CredentialMapper> credentialMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CredentialMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound SendMessageRequestMapper, selected by
    // @Qualifier("batchSendMessageRequestMapper").
    @Bean("batchSendMessageRequestMapper")
    public MapperFactoryBean<SendMessageRequestMapper> batchSendMessageRequestMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<SendMessageRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SendMessageRequestMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary SendMessageRequestMapper, bound to the default template.
    @Bean("sendMessageRequestMapper")
    @Primary
    public MapperFactoryBean<SendMessageRequestMapper> sendMessageRequestMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<SendMessageRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SendMessageRequestMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound B2BMigrationItemMapper, reached by its explicit name.
    @Bean("batchB2BMigrationItemMapper")
    public MapperFactoryBean<B2BMigrationItemMapper> batchB2BMigrationItemMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<B2BMigrationItemMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(B2BMigrationItemMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // The primary bean's name starts with a lowercase "b" followed by "2B", exactly as written,
    // and qualifiers must match that spelling.
    @Bean("b2BMigrationItemMapper")
    @Primary
    public MapperFactoryBean<B2BMigrationItemMapper> b2BMigrationItemMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<B2BMigrationItemMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(B2BMigrationItemMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound DatabaseChangeLogMapper, whose statements run through the batch template.
    @Bean("batchDatabaseChangeLogMapper")
    public MapperFactoryBean<DatabaseChangeLogMapper> batchDatabaseChangeLogMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<DatabaseChangeLogMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(DatabaseChangeLogMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary DatabaseChangeLogMapper. Because this configuration depends on the "liquibase" bean,
    // this mapper is only created after that bean has initialised.
    @Bean("databaseChangeLogMapper")
    @Primary
    public MapperFactoryBean<DatabaseChangeLogMapper> databaseChangeLogMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<DatabaseChangeLogMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(DatabaseChangeLogMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Registered as "batchIflowContentSearchMapper", although the interface is
    // IflowSearchContentMapper. Qualifiers must use the annotation string.
    @Bean("batchIflowContentSearchMapper")
    public MapperFactoryBean<IflowSearchContentMapper> batchIflowContentSearchMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IflowSearchContentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowSearchContentMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary IflowSearchContentMapper, looked up by type or by the name
    // "iflowContentSearchMapper".
    @Bean("iflowContentSearchMapper")
    @Primary
    public MapperFactoryBean<IflowSearchContentMapper> iflowContentSearchMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IflowSearchContentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowSearchContentMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Registered as "batchIflowEmbeddingBatchJobMapper" for the IflowEmbeddingCreationBatchMapper
    // interface. The qualifier must match that name exactly.
    @Bean("batchIflowEmbeddingBatchJobMapper")
    public MapperFactoryBean<IflowEmbeddingCreationBatchMapper> batchIflowEmbeddingBatchJobMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IflowEmbeddingCreationBatchMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowEmbeddingCreationBatchMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary IflowEmbeddingCreationBatchMapper, registered as "iflowEmbeddingBatchJobMapper" and
    // bound to the default template.
    @Bean("iflowEmbeddingBatchJobMapper")
    @Primary
    public MapperFactoryBean<IflowEmbeddingCreationBatchMapper> iflowEmbeddingBatchJobMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IflowEmbeddingCreationBatchMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowEmbeddingCreationBatchMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch-bound IflowSearchContentEmbeddingMapper, whose name follows its interface.
    @Bean("batchIflowSearchContentEmbeddingMapper")
    public MapperFactoryBean<IflowSearchContentEmbeddingMapper> batchIflowSearchContentEmbeddingMapper(
        @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IflowSearchContentEmbeddingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowSearchContentEmbeddingMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Primary IflowSearchContentEmbeddingMapper for unqualified injection. Like every mapper pair
    // here, adding another interface means copying both factory methods with matching interface,
    // template and names.
    @Bean("iflowSearchContentEmbeddingMapper")
    @Primary
    public MapperFactoryBean<IflowSearchContentEmbeddingMapper> iflowSearchContentEmbeddingMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IflowSearchContentEmbeddingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IflowSearchContentEmbeddingMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
