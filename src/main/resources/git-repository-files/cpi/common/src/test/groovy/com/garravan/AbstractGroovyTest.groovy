package com.garravan

import com.sap.gateway.ip.core.customdev.util.Message
import groovy.json.JsonSlurper
import groovy.transform.AutoImplement

import static org.junit.jupiter.api.Assertions.assertEquals

/**
 * Base of the Groovy script tests that IRT generates for an iFlow: a test data file holds the
 * message before a script step (input) and the message recorded after it (expectedOutput). The
 * script function runs on the input, and body, headers and properties must then equal the
 * expected ones, leaving out the ignored keys.
 */
abstract class AbstractGroovyTest {

    List<String> getIgnoredKeys() {
        return new ArrayList<>()
    }

    List<String> getIgnoredKeysPrefixes() {
        return new ArrayList<>()
    }

    void basicGroovyScriptTest(String groovyScriptPath, String testDataFile, String functionName, List<String> ignoredKeysPrefixes, List<String> ignoredKeys) {
        def testData = new JsonSlurper().parse(new File(testDataFile))
        TestMessage message = new TestMessage(body: testData.input.body)
        message.headers.putAll(testData.input.headers ?: [:])
        message.properties.putAll(testData.input.properties ?: [:])

        def result = new GroovyShell().parse(new File(groovyScriptPath)).invokeMethod(functionName, message)
        Message output = result instanceof Message ? result : message

        assertEquals(testData.expectedOutput.body, output.getBody(String))
        assertEquals(compared(testData.expectedOutput.headers, ignoredKeysPrefixes, ignoredKeys), compared(output.headers, ignoredKeysPrefixes, ignoredKeys))
        assertEquals(compared(testData.expectedOutput.properties, ignoredKeysPrefixes, ignoredKeys), compared(output.properties, ignoredKeysPrefixes, ignoredKeys))
    }

    private static Map<String, String> compared(Map values, List<String> ignoredKeysPrefixes, List<String> ignoredKeys) {
        return (values ?: [:]).findAll { key, value -> !ignoredKeys.contains(key) && !ignoredKeysPrefixes.any { key.startsWith(it) } }
            .collectEntries { key, value -> [(key): value?.toString()] }
    }

    @AutoImplement
    static class TestMessage implements Message {

        Object body
        Map<String, Object> headers = [:]
        Map<String, Object> properties = [:]

        def <T> T getBody(Class<T> type) {
            return (T) (type == String && body != null ? body.toString() : body)
        }

        def <T> T getHeader(String name, Class<T> type) {
            return (T) headers[name]
        }

        void setHeader(String name, Object value) {
            headers[name] = value
        }

        Object getProperty(String name) {
            return name in ['body', 'headers', 'properties'] ? metaClass.getProperty(this, name) : properties[name]
        }

        void setProperty(String name, Object value) {
            if (name in ['body', 'headers', 'properties']) {
                metaClass.setProperty(this, name, value)
            } else {
                properties[name] = value
            }
        }
    }
}
