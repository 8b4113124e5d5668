/*
 * Implements execute with the SAP Java Connector (JCo), reached only through reflection. Each call
 * stores the context's dual-stack properties under its destination name and registers the
 * in-memory destination data provider on first use. It then looks up the destination, its
 * repository and the function, sets the imports, runs the call and copies the exports and tables
 * into plain maps. The provider reads the shared destination map whenever JCo asks for a
 * destination, so properties must be stored before the destination is requested. Reflective and
 * JCo failures leave as ApplicationException.
 */
package com.garravan.irt.service.rfc;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Calls function modules of the dual-stack system directly with the SAP Java Connector. JCo is
 * not shipped with the program; this client exists only where the installation provides it, and
 * is called through reflection so that the program builds without it. The destinations are the PI
 * agents' dual-stack properties, handed to JCo by a destination data provider kept in memory.
 */
@Slf4j
@Component
@ConditionalOnClass(name = DualStackRfcCallClient.JCO_DESTINATION_MANAGER)
public class DualStackRfcCallClient extends AbstractDualStackRfcClient {

    /**
     * The class name is given as a string so that ConditionalOnClass can test for it without the
     * class present; the bean exists only when JCo is on the classpath.
     */
    static final String JCO_DESTINATION_MANAGER = "com.sap.conn.jco.JCoDestinationManager";
    static final String JCO_DESTINATION_DATA_PROVIDER = "com.sap.conn.jco.ext.DestinationDataProvider";

    /**
     * Written on every execute and read by the provider proxy, possibly at the same time, hence
     * the concurrent map. A later call for the same destination name replaces the earlier
     * properties.
     */
    private final Map<String, Properties> destinationNameToProperties = new ConcurrentHashMap<>();
    private volatile boolean destinationDataProviderRegistered;

    @Override
    protected RfcResult execute(DualStackRfcContext dualStackRfcContext, String functionName, Map<String, Object> importParameters) {
        try {
            // Must precede getDestination below, because JCo obtains the destination's properties
            // from the provider, which answers only from this map.
            destinationNameToProperties.put(dualStackRfcContext.getDestinationName(), dualStackRfcContext.getPiAgent().getDualStackProperties());
            registerDestinationDataProviderIfNecessary();
            // getDestination is static, so it is invoked with a null target.
            Object destination = Class.forName(JCO_DESTINATION_MANAGER)
                .getMethod("getDestination", String.class)
                .invoke(null, dualStackRfcContext.getDestinationName());
            Object repository = invoke(destination, "getRepository");
            Object function = repository.getClass().getMethod("getFunction", String.class).invoke(repository, functionName);
            // A null function is reported with its own message and is not wrapped again by the
            // catch below.
            if (function == null) {
                throw new ApplicationException(String.format("Function module %s doesn't exist on %s", functionName, dualStackRfcContext.getDestinationName()));
            }
            Object importParameterList = invoke(function, "getImportParameterList");
            // Each entry is set by its parameter name, in the map's insertion order.
            for (Map.Entry<String, Object> parameter : importParameters.entrySet()) {
                importParameterList.getClass().getMethod("setValue", String.class, Object.class)
                    .invoke(importParameterList, parameter.getKey(), parameter.getValue());
            }
            // execute is looked up with the JCoDestination interface as its parameter type,
            // because getMethod matches declared parameter types exactly and the runtime class of
            // the destination would not match.
            Class<?> destinationClass = Class.forName("com.sap.conn.jco.JCoDestination");
            function.getClass().getMethod("execute", destinationClass).invoke(function, destination);
            return new RfcResult(readExportParameters(invoke(function, "getExportParameterList")), readTables(invoke(function, "getTableParameterList")));
        } catch (ApplicationException ex) {
            // Rethrown as is, so that the generic catch below does not wrap it a second time.
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("RFC call %s to %s failed: %s", functionName, dualStackRfcContext.getDestinationName(), ex.getMessage()), ex);
        }
    }

    /**
     * JCo accepts one destination data provider per process; this one answers from the
     * destinations seen so far.
     */
    private synchronized void registerDestinationDataProviderIfNecessary() throws ReflectiveOperationException {
        if (destinationDataProviderRegistered) {
            return;
        }
        Class<?> providerInterface = Class.forName(JCO_DESTINATION_DATA_PROVIDER);
        // Every call on the proxy, including hashCode, equals and toString, reaches this handler,
        // so those three are answered here; every other method returns null.
        Object provider = Proxy.newProxyInstance(providerInterface.getClassLoader(), new Class<?>[]{providerInterface}, (proxy, method, args) ->
            switch (method.getName()) {
                // Returns null for a destination that no execute has stored yet.
                case "getDestinationProperties" -> destinationNameToProperties.get((String) args[0]);
                case "supportsEvents" -> false;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "Garravan dual-stack destinations";
                default -> null;
            });
        Class.forName("com.sap.conn.jco.ext.Environment")
            .getMethod("registerDestinationDataProvider", providerInterface)
            .invoke(null, provider);
        // Set only after registration succeeds, so if registration throws, the next call tries
        // again.
        destinationDataProviderRegistered = true;
    }

    private static Map<String, Object> readExportParameters(Object parameterList) throws ReflectiveOperationException {
        Map<String, Object> values = new HashMap<>();
        // A null list gives an empty map, which getXiMessage reads as a missing MESSAGE.
        if (parameterList == null) {
            return values;
        }
        Iterator<?> fields = (Iterator<?>) invoke(parameterList, "getFieldIterator");
        while (fields.hasNext()) {
            Object field = fields.next();
            // getValue keeps JCo's value object, e.g. a byte array, while table columns below are
            // all read as strings.
            values.put((String) invoke(field, "getName"), invoke(field, "getValue"));
        }
        return values;
    }

    private static Map<String, List<Map<String, String>>> readTables(Object tableParameterList) throws ReflectiveOperationException {
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        if (tableParameterList == null) {
            return tables;
        }
        Iterator<?> tableFields = (Iterator<?>) invoke(tableParameterList, "getFieldIterator");
        while (tableFields.hasNext()) {
            Object tableField = tableFields.next();
            Object table = invoke(tableField, "getTable");
            List<Map<String, String>> rows = new ArrayList<>();
            // A JCo table is a cursor: setRow moves it, and the field iterator then reads the
            // columns of the current row.
            int numRows = (Integer) invoke(table, "getNumRows");
            for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                table.getClass().getMethod("setRow", int.class).invoke(table, rowIndex);
                Map<String, String> row = new HashMap<>();
                Iterator<?> columns = (Iterator<?>) invoke(table, "getFieldIterator");
                while (columns.hasNext()) {
                    Object column = columns.next();
                    row.put((String) invoke(column, "getName"), (String) invoke(column, "getString"));
                }
                rows.add(row);
            }
            // Each table is stored under its parameter name, e.g. MESSAGES, which toResponse looks
            // up.
            tables.put((String) invoke(tableField, "getName"), rows);
        }
        return tables;
    }

    private static Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName);
        // getMethod may return a method declared in a class that is not public, and invoking that
        // fails unless access is forced.
        method.setAccessible(true);
        return method.invoke(target);
    }
}
