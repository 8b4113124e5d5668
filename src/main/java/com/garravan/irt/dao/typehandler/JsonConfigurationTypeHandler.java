/*
 * Generic MyBatis type handler that stores a mapped value as a JSON string column and reads it
 * back into the Java type fixed at construction. Writes serialize the value with the shared static
 * mapper. The three read paths take the column as a string and pass it to one converter, which
 * returns null for SQL NULL. Jackson failures on either side are rethrown as SQLException naming
 * the simple class name of the handled type.
 */
package com.garravan.irt.dao.typehandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JavaType;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.monitoring.alert.response.PiMessageData;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;

/**
 * Stores the test and recording configurations of integration objects, and the nested parts of
 * alert metadata, as JSON text.
 */
@MappedTypes({
    IntegrationObject.TestConfiguration.class,
    IntegrationObject.RecordingConfiguration.class,
    PiMessageData.class,
    CpiAlertMetadata.ScenarioMetadata.class,
    CpiAlertMetadata.MessageMetadata.class
})
public class JsonConfigurationTypeHandler<T> extends BaseTypeHandler<T> {

    // Stored configurations may hold properties that the current classes no longer have.
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Held as a JavaType rather than a Class so the protected constructor can take a type with
    // generic parameters; the public constructor builds it from a plain Class.
    private final JavaType type;

    public JsonConfigurationTypeHandler(Class<T> type) {
        // MyBatis can build a handler through a constructor that takes the Java type, which lets
        // this one class serve each of the types listed in @MappedTypes.
        this(JSON_MAPPER.constructType(type));
    }

    protected JsonConfigurationTypeHandler(JavaType type) {
        this.type = type;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType) throws SQLException {
        try {
            // The JSON is bound as text with setString, whatever jdbcType MyBatis passes in.
            ps.setString(i, JSON_MAPPER.writeValueAsString(parameter));
        } catch (JsonProcessingException ex) {
            throw new SQLException(String.format("Cannot write %s as JSON", type.getRawClass().getSimpleName()), ex);
        }
    }

    @Override
    public T getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return fromJson(rs.getString(columnName));
    }

    @Override
    public T getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return fromJson(rs.getString(columnIndex));
    }

    @Override
    public T getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return fromJson(cs.getString(columnIndex));
    }

    private T fromJson(String json) throws SQLException {
        // SQL NULL maps to Java null without calling Jackson, so empty columns never raise the
        // read exception.
        if (json == null) {
            return null;
        }
        try {
            return JSON_MAPPER.readValue(json, type);
        } catch (JsonProcessingException ex) {
            throw new SQLException(String.format("Cannot read %s from JSON", type.getRawClass().getSimpleName()), ex);
        }
    }
}
