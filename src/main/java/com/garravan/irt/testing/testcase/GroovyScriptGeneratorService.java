/*
 * Builds Groovy test material from recorded integration messages, along three paths. The
 * buildScript methods load one message or test run result, then turn its decompressed payload and
 * trace headers and properties into a runnable Groovy script; that script also carries an
 * in-script Message implementation. buildTestDataForMessage serializes one message into JSON test
 * data. The two Groovy-test methods pair consecutive messages of a test case into
 * input/expected-output JSON files, one set per Groovy script step found in the integration flow
 * model, and add a generated parameterized test class. The result is a zip that is either returned
 * as bytes or unpacked into a cloned Git repository, where it is committed and pushed; file
 * numbering continues after the highest index already in the repository.
 */
package com.garravan.irt.testing.testcase;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GroovyCallActivity;
import com.garravan.irt.common.model.GroovyTestMethodData;
import com.garravan.irt.common.model.GroovyTestMethodKey;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.git.GitIntegrationService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.dto.groovy.GroovyTestData;
import com.garravan.irt.testing.testcase.dto.groovy.MessageTestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.zeroturnaround.zip.ZipUtil;

@Slf4j
@Service
@RequiredArgsConstructor
public class GroovyScriptGeneratorService {

    /**
     * Configured once in the static block and then only used for writing, so one instance serves
     * every call; it serializes MessageTestData and GroovyTestData.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Lombok's RequiredArgsConstructor injects all final fields, both mappers and services,
     * through one generated constructor.
     */
    private final TestRunMapper testRunMapper;
    private final TestCaseMapper testCaseMapper;
    private final RecordingRequestMapper recordingRequestMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;

    private final MessageSearchService messageSearchService;
    private final TestRunSearchService testRunSearchService;
    private final TestCaseSearchService testCaseSearchService;
    private final GitIntegrationService gitIntegrationService;
    private final LicenseService licenseService;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Takes three values in order: the lower-case package segment from buildScript, the driver
     * code built from CUSTOM_DATA_TEMPLATE, and MESSAGE_IMPL_CLASS appended at the end of the
     * script.
     */
    private static final String WHOLE_SCRIPT_TEMPLATE = "package com.garravan.groovy.%s.testing\n" +
        "import com.sap.gateway.ip.core.customdev.util.AttachmentWrapper\n" +
        "import com.sap.gateway.ip.core.customdev.util.Message\n" +
        "import com.sap.gateway.ip.core.customdev.util.SoapHeader\n" +
        "import org.apache.camel.Attachment\n\n" +
        "import javax.activation.DataHandler\n" +
        "%s" +
        "\n\n%s";

    /**
     * Gives the generated script an in-memory Message so processData can run without a real
     * runtime. Headers and properties are plain HashMaps, and attachments are stored only as a
     * DataHandler map. The wrapper and attachment maps are rebuilt from that map on each getter
     * call, so putting entries into a returned map does not change the message; the add and set
     * methods must be used instead.
     */
    private static final String MESSAGE_IMPL_CLASS = "class MessageImpl implements Message {\n\n" +
        "    Map<String, Object> headers = new HashMap<>()\n" +
        "    Map<String, Object> properties = new HashMap<>()\n" +
        "    Map<String, DataHandler> dataHandlerMap = new HashMap<>()\n" +
        "    List<SoapHeader> soapHeaders = new ArrayList<>()\n" +
        "    Object body;\n" +
        "\n\n" +
        "    @Override\n" +
        "    def <T> T getBody(Class<T> aClass) {\n" +
        "        return (T) body\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Object getBody() {\n" +
        "        return body\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setBody(Object o) {\n" +
        "        this.body = o\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Map<String, DataHandler> getAttachments() {\n" +
        "        return dataHandlerMap\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setAttachments(Map<String, DataHandler> map) {\n" +
        "        this.dataHandlerMap = map\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Map<String, Object> getHeaders() {\n" +
        "        return this.headers\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    def <T> T getHeader(String s, Class<T> aClass) {\n" +
        "        return (T) this.headers.get(s)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setHeaders(Map<String, Object> map) {\n" +
        "        this.headers = map\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setHeader(String s, Object o) {\n" +
        "        this.headers.put(s, o)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Map<String, Object> getProperties() {\n" +
        "        return this.properties\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setProperties(Map<String, Object> map) {\n" +
        "        this.properties = map\n" +
        "    }\n" +
        "\n" +
        "    //TODO\n" +
        "    @Override\n" +
        "    long getBodySize() {\n" +
        "        return 0\n" +
        "    }\n" +
        "\n" +
        "    //TODO\n" +
        "    @Override\n" +
        "    long getAttachmentsSize() {\n" +
        "        return 0\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void addAttachmentHeader(String s, String s1, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.addHeader(s, s1)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setAttachmentHeader(String s, String s1, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.setHeader(s, s1)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    String getAttachmentHeader(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        return attachmentWrapper.getHeader(s)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void removeAttachmentHeader(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.removeHeader(s)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Map<String, AttachmentWrapper> getAttachmentWrapperObjects() {\n" +
        "        Map<String, AttachmentWrapper> attachmentWrapperMap = new HashMap<>();\n" +
        "        for (Map.Entry<String, DataHandler> entry : this.dataHandlerMap.entrySet()) {\n" +
        "            attachmentWrapperMap.put(entry.getKey(), new AttachmentWrapper(entry.getValue()));\n" +
        "        }\n" +
        "        return attachmentWrapperMap;\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setAttachmentWrapperObjects(Map<String, AttachmentWrapper> map) {\n" +
        "        this.dataHandlerMap = new HashMap<>()\n" +
        "        for (Map.Entry<String, AttachmentWrapper> entry: map.entrySet()) {\n" +
        "            this.dataHandlerMap.put(entry.getKey(), entry.getValue().getDataHandler())\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void addAttachmentObject(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        this.dataHandlerMap.put(s, attachmentWrapper.getDataHandler())\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void addAttachmentHeader(String s, String s1, Attachment attachment) {\n" +
        "        attachment.addHeader(s, s1)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setAttachmentHeader(String s, String s1, Attachment attachment) {\n" +
        "        attachment.setHeader(s, s1)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    String getAttachmentHeader(String s, Attachment attachment) {\n" +
        "        return attachment.getHeader(s)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void removeAttachmentHeader(String s, Attachment attachment) {\n" +
        "        attachment.removeHeader(s)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Map<String, Attachment> getAttachmentObjects() {\n" +
        "        Map<String, Attachment> attachmentMap = new HashMap<>();\n" +
        "        for (Map.Entry<String, DataHandler> entry : this.dataHandlerMap.entrySet()) {\n" +
        "            attachmentMap.put(entry.getKey(), new AttachmentWrapper(entry.getValue()));\n" +
        "        }\n" +
        "        return attachmentMap;\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setAttachmentObjects(Map<String, Attachment> map) {\n" +
        "        this.dataHandlerMap = new HashMap<>()\n" +
        "        for (Map.Entry<String, Attachment> entry: map.entrySet()) {\n" +
        "            this.dataHandlerMap.put(entry.getKey(), entry.getValue().getDataHandler())\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void addAttachmentObject(String s, Attachment attachment) {\n" +
        "        this.dataHandlerMap.put(s, attachment.getDataHandler())\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    Object getProperty(String propertyName) {\n" +
        "        return this.properties.get(propertyName)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setProperty(String propertyName, Object newValue) {\n" +
        "        this.properties.put(propertyName, newValue)\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    List<SoapHeader> getSoapHeaders() {\n" +
        "        return this.soapHeaders\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void setSoapHeaders(List<SoapHeader> soapHeaders) {\n" +
        "        this.soapHeaders = soapHeaders\n" +
        "    }\n" +
        "\n" +
        "    @Override\n" +
        "    void clearSoapHeaders() {\n" +
        "        this.soapHeaders.clear()\n" +
        "    }\n" +
        "}";

    /**
     * Parses a file named script.groovy from the working directory, so the generated script must
     * run next to the script under test. The three slots take, in order, the body setter, all
     * header setters and all property setters; processData is then called on the filled message.
     */
    private static final String CUSTOM_DATA_TEMPLATE = "GroovyShell shell = new GroovyShell()\n" +
        "def script = shell.parse(new File(\"script.groovy\"))\n" +
        "\n" +
        "Message msg = new MessageImpl()\n" +
        "%s" +
        "%s" +
        "%s" +
        "\nscript.processData(msg)";

    /**
     * Each value slot takes a Groovy expression, not raw text: a formatStringIfNecessary result,
     * or the literal null. Name slots must already be escaped with escapeGroovyString.
     */
    private static final String SET_BODY_TEMPLATE = "msg.setBody(new String(%s))\n";
    private static final String SET_HEADER_TEMPLATE = "msg.setHeader(\"%s\", %s)\n";
    private static final String SET_PROPERTY_TEMPLATE = "msg.setProperty(\"%s\", %s)\n";

    /**
     * The first slot takes the concatenated test methods. The second takes comma-separated quoted
     * keys that are added to the inherited ignored keys; with an empty set it becomes
     * Arrays.asList(), which adds nothing.
     */
    private static final String GROOVY_SCRIPTS_TEST_PATTERN = "package com.garravan\n\n" +
        "import org.junit.jupiter.params.ParameterizedTest\n" +
        "import org.junit.jupiter.params.provider.ValueSource\n\n" +
        "class GroovyScriptsTest extends AbstractGroovyTest {\n\n" +
        "%s\n" +
        "    @Override\n" +
        "    List<String> getIgnoredKeys() {\n" +
        "        List<String> keys = super.getIgnoredKeys()\n" +
        "        keys.addAll(Arrays.asList(%s))\n" +
        "        return keys\n" +
        "    }\n\n" +
        "}";

    /**
     * Takes four values: the quoted list of data file paths, the method-name suffix, the script
     * name used for the source path, and the method name passed to basicGroovyScriptTest.
     */
    private static final String GROOVY_SCRIPT_TEST_PATTERN = "    @ParameterizedTest\n" +
        "    @ValueSource(strings = [\n" +
        "            %s\n" +
        "    ])\n" +
        "    void test_%s(String testDataFile) {\n" +
        "        String groovyScriptPath = \"src/main/resources/script/%s.groovy\"\n" +
        "        basicGroovyScriptTest(groovyScriptPath, testDataFile, \"%s\", getIgnoredKeysPrefixes(), getIgnoredKeys())\n" +
        "    }";

    static {
        // Unknown fields are ignored when reading. Empty beans serialize without error, and
        // NON_EMPTY drops null and empty values, so a message without headers produces JSON with
        // no headers key at all.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Throws ApplicationException when the id matches nothing. The integration flow title is
     * resolved before the payload is touched, so a non-CPI object fails before any decompression
     * takes place.
     */
    public String buildScriptForMessage(String messageId) throws IOException {
        log.debug("#buildScriptForMessage(String messageId: {}", messageId);
        Message message = messageSearchService.getWithPayloadById(messageId);
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %s", messageId));
        }
        String iFlowName = getIFlowNameForMessage(message);

        BlobStoreEntry payloadEntry = message.getPayloadEntry();
        // The stored payload is decompressed in place and must be inflated before getPayload is
        // read as UTF-8 text.
        payloadEntry.decompress();
        String payloadString = new String(payloadEntry.getPayload(), StandardCharsets.UTF_8);

        // Trace properties are parsed from the message's stored form; without this call
        // getTraceMessageProperties has nothing to return to buildScript.
        message.parseTraceMessageProperties();
        List<RunStepProperty> runStepProperties = message.getTraceMessageProperties();

        return buildScript(iFlowName, payloadString, runStepProperties);
    }

    /**
     * Mirrors buildScriptForMessage, but the integration flow is found through the owning test
     * run's test object instead of a test case or recording request.
     */
    public String buildScriptForTestRunResult(String testRunResultId) throws IOException {
        TestRunResult testRunResult = testRunSearchService.getTestRunResultWithPayloadById(testRunResultId);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        String iFlowName = getIFlowNameForTestRunResult(testRunResult);

        BlobStoreEntry payloadEntry = testRunResult.getPayloadEntry();
        payloadEntry.decompress();
        String payloadString = new String(payloadEntry.getPayload(), StandardCharsets.UTF_8);

        testRunResult.parseTraceMessageProperties();
        List<RunStepProperty> runStepProperties = testRunResult.getTraceMessageProperties();

        return buildScript(iFlowName, payloadString, runStepProperties);
    }

    /**
     * Only messages whose test case agent object has CPI data (a non-null HCP object data id) are
     * accepted. parseMessageProperties must run first because buildMessageTestData reads the trace
     * properties; the payload is fetched again by its id, and the result is pretty-printed JSON in
     * UTF-8.
     */
    public byte[] buildTestDataForMessage(Message message) throws IOException {
        TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(
            message.getTestCaseId(),
            message.getOrganizationId(),
            false
        );
        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Building test data for messages is only possible for CPI objects");
        }
        message.parseMessageProperties();

        MessageTestData messageTestData = buildMessageTestData(message);

        return jsonMapper.writeValueAsString(messageTestData).getBytes(StandardCharsets.UTF_8);
    }

    public byte[] generateGroovyScriptsTestData(String testCaseId) throws Exception {
        log.debug("#generateGroovyScriptsTestData(String testCaseId): {}", testCaseId);
        // The plain lookup serves only to learn the organization id that the search service needs
        // for the full reload below.
        TestCase testCase = testCaseMapper.getById(testCaseId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case by id %s", testCaseId));
        }
        String organizationId = testCase.getOrganizationId();
        // The agent object is read from this reloaded test case, not from the first lookup.
        testCase = testCaseSearchService.getTestCaseWithoutMessages(testCaseId, organizationId, false);
        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Generating groovy scripts test data is only possible for CPI objects");
        }
        // Resolves to exactly one live tracked object; its model supplies the Groovy call
        // activities and its package and name form the folder prefix.
        TrackedObject trackedObject = getIFlowByTechnicalName(testCase, agentObject, organizationId);

        Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity = buildGroovyCallActivityMap(trackedObject);
        Map<Integer, List<Message>> intGroupIdToMessages = buildIntGroupIdToMessagesMap(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = buildMessagePropertiesIgnoreSet(testCaseId, organizationId);

        // Every archive entry is placed under this prefix, for example
        // "Pkg/IntegrationFlow/Flow/src/test/...".
        String iflowFolder = getIFlowFolder(trackedObject.getSwcName(), trackedObject.getName());
        // Passing null for existing data makes file numbering start at 1 for every script method;
        // true adds the shared common files to the download.
        return buildZipArchiveWithTestData(
            callActivityIdToGroovyCallActivity,
            null,
            intGroupIdToMessages,
            messagePropertiesIgnoreSet,
            iflowFolder,
            true
        );
    }

    /**
     * Checks run in this order: test case exists, agent object is CPI, the agent has Git
     * integration enabled, and the license allows it. Only then is the repository cloned or
     * pulled, existing test data scanned, the archive built without common files, and the result
     * unpacked and committed.
     */
    public void uploadGroovyScriptTestDataToGitRepository(String testCaseId, String organizationId) throws Exception {
        // The same non-batch flag goes to the test case search and to the license end-date check.
        boolean batchMode = false;
        TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(testCaseId, organizationId, batchMode);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find Test Case by id %s", testCaseId));
        }
        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Generating groovy scripts test data is only possible for CPI objects");
        }

        Agent agent = agentMapper.getById(agentObject.getAgentId());

        if (!agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            throw new ApplicationException(String.format("Git integration is not enabled for Agent %s", agent.getSystemId()));
        }

        licenseService.validateGitIntegrationLicenseEndDate(organizationId, batchMode);

        Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
        // Must precede the scan of existing test data below, because that scan reads the freshly
        // pulled working copy to learn which file numbers are already taken.
        Git git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData());

        TrackedObject trackedObject = getIFlowByTechnicalName(testCase, agentObject, organizationId);
        Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity = buildGroovyCallActivityMap(trackedObject);
        Map<Integer, List<Message>> intGroupIdToMessages = buildIntGroupIdToMessagesMap(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = buildMessagePropertiesIgnoreSet(testCaseId, organizationId);

        // Matches names ending in a dash, digits and json, capturing the digits: for
        // "test-data-7.json" group 1 is "7", and that number becomes a file index.
        Pattern pattern = Pattern.compile(".*-(\\d+).json");
        String iflowFolderPathString = getIFlowFolder(trackedObject.getSwcName(), trackedObject.getName());
        // Resolves to
        // "<repo>/<package>/IntegrationFlow/<flow>/src/test/resources/test-data-files", the same
        // layout the archive writes.
        Path testFilesPath = Paths.get(String.format(
            "%s/src/test/resources/test-data-files",
            repoDirectoryPath.resolve(iflowFolderPathString)
        ));
        // Keys are script and method directory names; the values hold the already committed file
        // paths and the highest index seen.
        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap = collectExistingTestDataInformation(pattern, testFilesPath);

        // The existing map is filled in place, so new files are numbered after the committed ones
        // and the generated test class lists old and new files together.
        byte[] archive = buildZipArchiveWithTestData(
            callActivityIdToGroovyCallActivity,
            groovyTestDataMap,
            intGroupIdToMessages,
            messagePropertiesIgnoreSet,
            iflowFolderPathString,
            false
        );

        // Mirrors whether the repository path is absolute. Example: repo "/data/repo" and folder
        // "Pkg/IntegrationFlow/Flow" give "/data/repo/Pkg/IntegrationFlow/Flow"; with a relative
        // repo the folder stays relative and is resolved later against the work tree.
        Path iFlowFolderPath;
        if (!repoDirectoryPath.isAbsolute()) {
            iFlowFolderPath = Paths.get(iflowFolderPathString);
        } else {
            iFlowFolderPath = Paths.get(String.format("%s/%s", repoDirectoryPath, iflowFolderPathString));
        }

        unpackAndCommit(agent, trackedObject, git, iFlowFolderPath, archive);
    }

    /**
     * Example: package "Pkg" and flow "Flow" give "Pkg/IntegrationFlow/Flow".
     */
    private String getIFlowFolder(String packageName, String iFlowName) {
        return String.format("%s/IntegrationFlow/%s", packageName, iFlowName);
    }

    /**
     * Only trace headers and exchange properties become setter lines; any other property type is
     * dropped. All header lines come before all property lines, whatever their order in the list.
     * A null value is formatted by String.format as the text null, which Groovy reads as a null
     * literal.
     */
    private String buildScript(String iflowName, String body, List<RunStepProperty> runStepProperties) {
        StringBuilder formattedBody = formatStringIfNecessary(body);
        String setBodyString = String.format(SET_BODY_TEMPLATE, formattedBody.toString());
        StringBuilder setHeaderStringBuilder = new StringBuilder();
        StringBuilder setPropertyStringBuilder = new StringBuilder();
        for (RunStepProperty runStepProperty : runStepProperties) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType())) {
                setHeaderStringBuilder.append(String.format(
                    SET_HEADER_TEMPLATE, escapeGroovyString(runStepProperty.getName()), formatStringIfNecessary(runStepProperty.getValue())
                ));
            } else if (PropertyType.TRACE_MESSAGE_EXCHANGE.equals(runStepProperty.getPropertyType())) {
                setPropertyStringBuilder.append(String.format(
                    SET_PROPERTY_TEMPLATE, escapeGroovyString(runStepProperty.getName()), formatStringIfNecessary(runStepProperty.getValue())
                ));
            }
        }
        // The body, header and property code fill the template in this fixed order, so setters run
        // before processData is called.
        String setCustomData = String.format(
            CUSTOM_DATA_TEMPLATE, setBodyString, setHeaderStringBuilder.toString(), setPropertyStringBuilder.toString()
        );
        // Keeps only ASCII letters, lower-cased, and caps the result at 20 characters, so it is a
        // valid package segment. Example: "My-IFlow_2 Test" becomes "myiflowtest". A title with no
        // letters gives an empty segment, which leaves "com.garravan.groovy..testing".
        String iFlowName20Symbols = iflowName.replaceAll("[^a-zA-Z]+", "").toLowerCase();
        if (iFlowName20Symbols.length() > 20) {
            iFlowName20Symbols = iFlowName20Symbols.substring(0, 20);
        }
        // The package segment goes first, the driver code next, and the Message class last.
        return String.format(WHOLE_SCRIPT_TEMPLATE, iFlowName20Symbols, setCustomData, MESSAGE_IMPL_CLASS);
    }

    /**
     * A message from a test case takes the agent object of that test case; otherwise the message's
     * recording request supplies it. Both lookups are then resolved in the message's organization.
     */
    private String getIFlowNameForMessage(Message message) {
        String integrationObjectId;
        if (message.getTestCaseId() != null) {
            TestCase testCase = testCaseMapper.getById(message.getTestCaseId());
            integrationObjectId = testCase.getAgentObjectId();
        } else {
            RecordingRequest recordingRequest = recordingRequestMapper.getById(message.getRecordingRequestId());
            integrationObjectId = recordingRequest.getAgentObjectId();
        }
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
            integrationObjectId, message.getOrganizationId(), false
        );
        return getIFlowNameForIntegrationObject(integrationObject);
    }

    /**
     * The test run's test object and its organization identify the integration object.
     */
    private String getIFlowNameForTestRunResult(TestRunResult testRunResult) {
        TestRun testRun = testRunMapper.getById(testRunResult.getTestRunId());
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
            testRun.getTestObjectId(), testRun.getOrganizationId(), false
        );
        return getIFlowNameForIntegrationObject(integrationObject);
    }

    /**
     * Only integration objects with HCP object data id are accepted; the CPI title then serves as
     * the name that buildScript reduces to a package segment.
     */
    private String getIFlowNameForIntegrationObject(IntegrationObject integrationObject) {
        if (integrationObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Groovy script can be built only for CPI objects");
        }

        return integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getTitle();
    }

    // Turns a multi-line string into a Groovy expression of concatenated string literals
    private StringBuilder formatStringIfNecessary(String string) {
        // Callers pass the null on to String.format, which prints it as null.
        if (string == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Splitting on \r?\n treats CRLF and LF alike, and String.split drops trailing empty
        // lines. Each line becomes a quoted literal ending in an escaped newline, followed by a
        // plus sign and a real line break.
        for (String line : string.split("\\r?\\n")) {
            stringBuilder.append(String.format("\"%s\\n\" + \n", escapeGroovyString(line)));
        }
        // Removes the escaped newline from the last literal. Trace for "a\nb": before this step
        // the text holds two literals, "a\n" and "b\n", each followed by a plus sign; afterwards
        // the second literal is "b".
        int lastIndexOfSlashSlashN = stringBuilder.lastIndexOf("\\n");
        stringBuilder.replace(lastIndexOfSlashSlashN, lastIndexOfSlashSlashN + 2, "");
        // Removes the trailing plus sign and line break, so "a\nb" ends as the literal "a\n"
        // joined by a plus sign to "b". An empty input yields a single empty literal.
        int lastIndexOfLineEnding = stringBuilder.lastIndexOf(" + \n");
        stringBuilder.replace(lastIndexOfLineEnding, lastIndexOfLineEnding + 4, "");
        return stringBuilder;
    }

    // Escapes a value for use inside a Groovy double-quoted string literal
    private String escapeGroovyString(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and dollar signs are
        // not doubled again. The dollar sign is escaped because Groovy would read it in a
        // double-quoted string as interpolation.
        if (value == null) {
            return null;
        }
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$");
    }

    /**
     * Trace headers go to headers; every other property type goes to properties, unlike
     * buildScript, which drops other types. The body comes from a separate fetch by payload id,
     * decompressed and read as UTF-8. Properties must already be parsed by the caller.
     */
    private MessageTestData buildMessageTestData(Message message) throws IOException {
        MessageTestData messageTestData = new MessageTestData();
        for (RunStepProperty runStepProperty : message.getTraceMessageProperties()) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType())) {
                messageTestData.getHeaders().put(runStepProperty.getName(), runStepProperty.getValue());
            } else {
                messageTestData.getProperties().put(runStepProperty.getName(), runStepProperty.getValue());
            }
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getById(message.getPayloadId());
        blobStoreEntry.decompress();

        messageTestData.setBody(new String(blobStoreEntry.getPayload(), StandardCharsets.UTF_8));
        return messageTestData;
    }

    private TrackedObject getIFlowByTechnicalName(TestCase testCase, IntegrationObject agentObject, String organizationId) {
        // The object data is cast to the CPI type; when it is null, the search runs with an empty
        // technical name.
        CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getObjectData() != null
            ? (CpiIntegrationObjectData) agentObject.getObjectData() : null;
        String technicalName = cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getTechnicalName() : "";
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The search is limited to the test case's agent, non-deleted objects and only the latest
        // version of each. Zero or several hits raise ApplicationException, so the caller always
        // gets exactly one.
        trackedObjectSearchCriteria.setAgentId(testCase.getDeserializedAdditionalData().getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format("Cannot find tracked object with name %s", technicalName));
        }
        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("More than one tracked object with name %s were found", technicalName));
        }
        return trackedObjects.get(0);
    }

    /**
     * The tracked object's stored model is decompressed and parsed for Groovy script call
     * activities, which are then keyed by id. Message model step ids are looked up in this map to
     * decide which messages become test inputs.
     */
    private Map<String, GroovyCallActivity> buildGroovyCallActivityMap(TrackedObject trackedObject) throws Exception {
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getById(trackedObject.getPayloadId());
        blobStoreEntry.decompress();
        List<GroovyCallActivity> groovyScriptCallActivities = IFlowModelParser.getGroovyScriptCallActivityIds(blobStoreEntry.getPayload());
        return Utils.buildIdToObjectMap(groovyScriptCallActivities, GroovyCallActivity::getId);
    }

    private Map<Integer, List<Message>> buildIntGroupIdToMessagesMap(String testCaseId, String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        // Properties are parsed here because buildMessageTestData later reads them without parsing
        // again.
        List<Message> messages = messageSearchService.searchByCriteria(messageSearchCriteria);
        messages.forEach(Message::parseMessageProperties);
        // Sorted by ascending child count before grouping. buildZipArchiveWithTestData pairs
        // neighbouring messages in list order, so this order decides which message is input and
        // which is expected output.
        messages.sort(Comparator.comparing(message -> message.getDeserializedAdditionalData().getChildCount()));
        return Utils.buildMultiValueMapFromList(messages, Message::getGroupIdInt, Message::getSelf);
    }

    /**
     * Collects the ignore expressions of every linked test object that has a test configuration.
     * The set removes duplicates, and objects without a configuration add nothing.
     */
    private Set<String> buildMessagePropertiesIgnoreSet(String testCaseId, String organizationId) {
        List<IntegrationObject> linkedTestObjects = testCaseSearchService.getLinkedTestObjects(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = new HashSet<>();
        linkedTestObjects.forEach(linkedTestObject -> {
            if (linkedTestObject.getTestConfiguration() != null) {
                messagePropertiesIgnoreSet.addAll(linkedTestObject.getTestConfiguration().parseMessagePropertiesIgnoreExpressions());
            }
        });
        return messagePropertiesIgnoreSet;
    }

    /**
     * Walks the layout test-data-files/<script>/<method>/<files>. A missing root makes listFiles
     * return null, which yields an empty map. Plain files at script level are skipped, and at
     * method level listFiles returns null for them, so they are skipped too.
     */
    private Map<GroovyTestMethodKey, GroovyTestMethodData> collectExistingTestDataInformation(
        Pattern pattern, Path testFilesPath
    ) {
        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap = new HashMap<>();
        File[] subdirectories = testFilesPath.toFile().listFiles();
        if (subdirectories != null && subdirectories.length > 0) {
            for (File scriptSubdirectory : subdirectories) {
                if (scriptSubdirectory.isDirectory()) {
                    File[] methodSubdirectories = scriptSubdirectory.listFiles();
                    if (methodSubdirectories == null || methodSubdirectories.length == 0) {
                        continue;
                    }
                    for (File methodSubdirectory : methodSubdirectories) {
                        File[] testDataJsonFiles = methodSubdirectory.listFiles();
                        if (testDataJsonFiles == null || testDataJsonFiles.length == 0) {
                            continue;
                        }
                        List<File> testDataJsonFilesList = new ArrayList<>(Arrays.asList(testDataJsonFiles));
                        // Last-modified order makes the test class list existing files in the
                        // order they were written; new files are appended after them.
                        testDataJsonFilesList.sort(Comparator.comparing(File::lastModified));

                        List<String> testDataJsonFullNames = new ArrayList<>();
                        List<Integer> testFileIndexes = new ArrayList<>();
                        for (File testDataJsonFile : testDataJsonFilesList) {
                            String testDataJsonFileName = testDataJsonFile.getName();
                            // Every file is listed as a path relative to the flow folder,
                            // including names the pattern rejects; those only stay out of the
                            // index calculation.
                            testDataJsonFullNames.add(String.format(
                                "src/test/resources/test-data-files/%s/%s/%s",
                                scriptSubdirectory.getName(), methodSubdirectory.getName(), testDataJsonFileName
                            ));

                            Matcher matcher = pattern.matcher(testDataJsonFileName);
                            if (!matcher.matches()) {
                                continue;
                            }
                            try {
                                // A digit run too long for an int throws NumberFormatException,
                                // which is logged; that file then adds nothing to the index.
                                testFileIndexes.add(Integer.parseInt(matcher.group(1)));
                            } catch (NumberFormatException ex) {
                                log.warn("Cannot parse string to number: ", ex);
                            }
                        }
                        GroovyTestMethodData groovyTestMethodData = new GroovyTestMethodData();
                        groovyTestMethodData.setTestDataFilePaths(testDataJsonFullNames);
                        // Without any numbered file the max index is not set here and stays as the
                        // no-argument constructor leaves it.
                        if (!testFileIndexes.isEmpty()) {
                            groovyTestMethodData.setMaxFileIndex(Collections.max(testFileIndexes));
                        }
                        GroovyTestMethodKey groovyTestMethodKey = new GroovyTestMethodKey(
                            scriptSubdirectory.getName(), methodSubdirectory.getName()
                        );
                        groovyTestDataMap.put(groovyTestMethodKey, groovyTestMethodData);
                    }
                }
            }
        }
        return groovyTestDataMap;
    }

    /**
     * Writes the archive to a temp file and unpacks it over the work tree, replacing files with
     * the same names. It then stages the flow's src/test folder and commits and pushes with a
     * message naming the flow; the temp file is removed in every case.
     */
    private void unpackAndCommit(
        Agent agent,
        TrackedObject trackedObject,
        Git git,
        Path iFlowFolderPath,
        byte[] archive
    ) throws IOException, GitAPIException {
        Path pathToArchive = Files.createTempFile("testFilesArchive", ".zip");
        File archiveFile = pathToArchive.toFile();
        Path repositoryPath = null;
        try {
            // Archive entries start with the flow folder, so unpacking them at the work tree root
            // places them inside the matching flow.
            repositoryPath = git.getRepository().getWorkTree().toPath();
            FileUtils.writeByteArrayToFile(archiveFile, archive);
            ZipUtil.unpack(archiveFile, repositoryPath.toFile());

            String relativePathToTestFolder;
            // A relative folder is resolved and checked by createRelativePathToTestFolder. An
            // absolute one is made relative to the work tree, with "/src/test/" appended.
            if (!iFlowFolderPath.isAbsolute()) {
                relativePathToTestFolder = createRelativePathToTestFolder(iFlowFolderPath, repositoryPath);
            } else {
                relativePathToTestFolder = repositoryPath.relativize(iFlowFolderPath) + "/src/test/";
            }
            // JGit file patterns use forward slashes, so Windows separators from Path.toString are
            // converted before staging.
            git.add().addFilepattern(relativePathToTestFolder.replace("\\", "/")).call();

            gitIntegrationService.commitAndPush(
                git,
                agent,
                String.format("Groovy script tests were updated for %s iflow", trackedObject.getName())
            );
        } catch (Exception ex) {
            // Failures are logged and then reported to the caller, so it does not return normally
            // when the commit or push did not happen. The temp archive is still removed in finally.
            log.error(String.format(
                "Couldn't commit groovy script test data to the repository. Repository path: '%s', iflowFolderPath: '%s'. Error: %s",
                repositoryPath == null ? "null" : repositoryPath.toString(),
                iFlowFolderPath.toString(),
                ExceptionUtils.getRootCause(ex)
            ), ex);
            // Only the root cause text reaches the ApplicationException; the full stack trace
            // stays in the log entry written above.
            throw new ApplicationException(String.format(
                "Couldn't commit groovy script test data to the repository. Error: %s",
                ExceptionUtils.getRootCause(ex)
            ));
        } finally {
            // Runs on success and failure alike; deleteIfExists does not fail if the file is
            // already gone.
            Files.deleteIfExists(pathToArchive);
        }
    }

    /**
     * Example: repo "/r" and folder "Pkg/IntegrationFlow/Flow" give
     * "Pkg/IntegrationFlow/Flow/src/test". normalize removes ".." segments before the containment
     * check, so a folder that climbs out of the repository is rejected. A missing src/test folder
     * raises FileNotFoundException.
     */
    private String createRelativePathToTestFolder(Path iFlowFolderPath, Path repositoryPath) throws FileNotFoundException {
        if (!iFlowFolderPath.isAbsolute()) {
            iFlowFolderPath = repositoryPath.resolve(iFlowFolderPath).normalize();
        }
        // Path.startsWith compares whole name elements, so "/repo2" does not count as inside
        // "/repo".
        if (!iFlowFolderPath.startsWith(repositoryPath)) {
            throw new IllegalArgumentException("iFlowFolderPath must be within the repository path");
        }
        Path testFolderPath = iFlowFolderPath.resolve("src/test").normalize();

        if (!Files.exists(testFolderPath)) {
            throw new FileNotFoundException(String.format("The path %s does not exist.", testFolderPath));
        }

        return repositoryPath.relativize(testFolderPath).toString();
    }

    /**
     * Pairs message i with message i+1 in each group when message i's model step is a known Groovy
     * call activity, and writes one JSON file per pair. Numbers are counted per script and method
     * from the current max index. Example: existing max 3 gives test-data-4.json next; a new key
     * starts at test-data-1.json. The test class is then written for every key in the map,
     * including keys that have only existing files.
     */
    private byte[] buildZipArchiveWithTestData(
        Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity,
        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap,
        Map<Integer, List<Message>> intGroupIdToMessages,
        Set<String> messagePropertiesIgnoreExceptions,
        String iflowFolder,
        boolean addCommonFolder
    ) throws IOException {
        // With no existing data, every key starts at index 0, so its first file is number 1.
        if (groovyTestDataMap == null) {
            groovyTestDataMap = new HashMap<>();
        }
        try (
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(bos);
        ) {
            for (Map.Entry<Integer, List<Message>> entry : intGroupIdToMessages.entrySet()) {
                Integer intGroupId = entry.getKey();
                List<Message> messagesInTheGroup = entry.getValue();
                // A group of fewer than two messages has no following message to serve as expected
                // output.
                if (CollectionUtils.size(messagesInTheGroup) < 2) {
                    continue;
                }
                // The last message is never an input. Example: group [A, B, C] gives pairs (A, B)
                // and (B, C), each only if the first message's step is a Groovy activity.
                for (int i = 0; i < messagesInTheGroup.size() - 1; i++) {
                    Message message = messagesInTheGroup.get(i);
                    if (callActivityIdToGroovyCallActivity.keySet().contains(message.getDeserializedAdditionalData().getModelStepId())) {
                        GroovyCallActivity groovyCallActivity = callActivityIdToGroovyCallActivity.get(message.getDeserializedAdditionalData().getModelStepId());
                        GroovyTestMethodKey groovyTestMethodKey = new GroovyTestMethodKey(
                            groovyCallActivity.getScriptName(), groovyCallActivity.getMethodName()
                        );
                        MessageTestData messageTestData = buildMessageTestData(message);
                        Message nextMessage = messagesInTheGroup.get(i + 1);
                        MessageTestData nextMessageTestData = buildMessageTestData(nextMessage);

                        GroovyTestData groovyTestData = new GroovyTestData(messageTestData, nextMessageTestData);
                        // putIfAbsent keeps an entry that was scanned from the repository; a new
                        // key gets index 0 and a mutable list for the paths appended below.
                        groovyTestDataMap.putIfAbsent(groovyTestMethodKey, new GroovyTestMethodData(0, new ArrayList<>()));
                        GroovyTestMethodData groovyTestMethodData = groovyTestDataMap.get(groovyTestMethodKey);

                        // The stored max is raised right away, so the next pair for the same key
                        // takes the following number and entry names do not repeat within this
                        // archive.
                        Integer fileNumber = groovyTestMethodData.getMaxFileIndex() + 1;
                        groovyTestMethodData.setMaxFileIndex(fileNumber);

                        String testDataFilePath = String.format(
                            "src/test/resources/test-data-files/%s/%s/test-data-%d.json",
                            groovyTestMethodKey.getScriptName(), groovyTestMethodKey.getMethodName(), fileNumber
                        );
                        List<String> testDataFilePaths = groovyTestMethodData.getTestDataFilePaths();
                        testDataFilePaths.add(testDataFilePath);
                        // The entry name is the flow folder plus the repository-relative path, and
                        // the list above records only the relative path, which the test class
                        // uses.
                        writeToFile(groovyTestData, zipOut, String.format("%s/%s", iflowFolder, testDataFilePath));
                    }
                }
            }

            // Runs after the loop so the test class lists the files added above, together with the
            // existing ones.
            buildTestGroovyClass(messagePropertiesIgnoreExceptions, groovyTestDataMap, iflowFolder, zipOut);

            if (addCommonFolder) {
                // The first resource's URI text is cut from each resource URI, and "common/" is
                // put in front of what remains. These entries sit at the archive root, not under
                // the flow folder.
                Resource[] resources = gitIntegrationService.loadResources("classpath:git-repository-files/cpi/common/**");
                if (resources.length > 0) {
                    Resource rootFolderResource = resources[0];
                    String rootFolderResourceUri = rootFolderResource.getURI().toString();
                    for (Resource resource : resources) {
                        String relativePath = String.format("common/%s", resource.getURI().toString().replace(rootFolderResourceUri, ""));
                        writeToFile(zipOut, relativePath, IOUtils.toString(resource.getInputStream(), "UTF-8"));
                    }
                }
            }
            // finish writes the zip central directory. It must run before toByteArray, because
            // try-with-resources closes the stream only after the return value is taken.
            zipOut.finish();
            return bos.toByteArray();
        }
    }

    /**
     * Generates one parameterized method per script and method key, whose value list holds that
     * key's data file paths. The method name is test_<script>Groovy for processData and
     * test_<script>Groovy_<method> otherwise; for example, script "Enrich" with method "mapIt"
     * gives test_EnrichGroovy_mapIt reading src/main/resources/script/Enrich.groovy. Method order
     * follows HashMap iteration.
     */
    private void buildTestGroovyClass(
        Set<String> messagePropertiesIgnoreExceptions,
        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap,
        String iflowFolder,
        ZipOutputStream zipOut
    ) throws IOException {
        StringBuilder testGroovyClassBuilder = new StringBuilder();
        for (Map.Entry<GroovyTestMethodKey, GroovyTestMethodData> entry : groovyTestDataMap.entrySet()) {
            GroovyTestMethodKey groovyTestMethodKey = entry.getKey();
            GroovyTestMethodData groovyTestMethodData = entry.getValue();

            List<String> testDataFilesWrappedIntoQuotes = new ArrayList<>();
            groovyTestMethodData.getTestDataFilePaths().forEach(
                testDataFilePath -> testDataFilesWrappedIntoQuotes.add(String.format("\"%s\"", testDataFilePath))
            );
            String oneGroovyTest = String.format(
                GROOVY_SCRIPT_TEST_PATTERN,
                StringUtils.join(testDataFilesWrappedIntoQuotes, ",\n            "),
                "processData".equals(groovyTestMethodKey.getMethodName()) ?
                    String.format("%sGroovy", groovyTestMethodKey.getScriptName()) :
                    String.format("%sGroovy_%s", groovyTestMethodKey.getScriptName(), groovyTestMethodKey.getMethodName()),
                groovyTestMethodKey.getScriptName(),
                groovyTestMethodKey.getMethodName()
            );
            testGroovyClassBuilder.append(oneGroovyTest).append("\n\n");
        }

        List<String> messagePropertiesIgnoreExceptionsWrappedIntoQuotes = new ArrayList<>();
        // Each ignore key is wrapped in plain double quotes without further escaping, then joined
        // with commas into the Arrays.asList call.
        messagePropertiesIgnoreExceptions.forEach(
            messageProperty -> messagePropertiesIgnoreExceptionsWrappedIntoQuotes.add(String.format("\"%s\"", messageProperty))
        );
        String groovyScriptsTestContent = String.format(
            GROOVY_SCRIPTS_TEST_PATTERN,
            testGroovyClassBuilder.toString(),
            StringUtils.join(messagePropertiesIgnoreExceptionsWrappedIntoQuotes, ",\n                ")
        );
        // One class file per flow folder; on unpack it replaces the class already committed there.
        writeToFile(
            zipOut,
            String.format("%s/src/test/groovy/com/garravan/GroovyScriptsTest.groovy", iflowFolder),
            groovyScriptsTestContent
        );
    }

    /**
     * Uses the shared mapper, so the pair is written as indented JSON with empty values left out.
     */
    private void writeToFile(GroovyTestData groovyTestData, ZipOutputStream zipOut, String fileName) throws IOException {
        String messageTestDataString = jsonMapper.writeValueAsString(groovyTestData);
        writeToFile(zipOut, fileName, messageTestDataString);
    }

    /**
     * Each call opens, writes and closes exactly one entry, so calls on the same stream must not
     * overlap. The content is encoded as UTF-8.
     */
    private void writeToFile(ZipOutputStream zipOut, String fileName, String content) throws IOException {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        zipOut.write(content.getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }
}
