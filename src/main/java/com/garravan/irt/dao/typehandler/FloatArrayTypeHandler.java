/*
 * Maps a Java float[] to and from a JDBC array column for MyBatis. On write it boxes each element
 * and creates a float4 array on the statement's own connection. All three read paths hand the
 * column's java.sql.Array to one converter, which unboxes the elements back into a float[] and
 * returns null for SQL NULL.
 */
package com.garravan.irt.dao.typehandler;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

/**
 * Stores embedding vectors as a PostgreSQL real[] column, which needs no vector extension.
 */
@MappedTypes(float[].class)
@MappedJdbcTypes(value = JdbcType.ARRAY, includeNullJdbcType = true)
public class FloatArrayTypeHandler extends BaseTypeHandler<float[]> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, float[] parameter, JdbcType jdbcType) throws SQLException {
        // createArrayOf takes an Object[], so the primitive array is boxed element by element; a
        // float[] of length 3 becomes a Float[] of length 3 with the same values.
        Float[] values = new Float[parameter.length];
        for (int index = 0; index < parameter.length; index++) {
            values[index] = parameter[index];
        }
        ps.setArray(i, ps.getConnection().createArrayOf("float4", values));
    }

    @Override
    public float[] getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toFloats(rs.getArray(columnName));
    }

    @Override
    public float[] getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toFloats(rs.getArray(columnIndex));
    }

    @Override
    public float[] getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toFloats(cs.getArray(columnIndex));
    }

    private float[] toFloats(Array array) throws SQLException {
        if (array == null) {
            return null;
        }
        // Elements are read as Number rather than cast to Float, so any boxed numeric type the
        // driver returns is accepted and narrowed with floatValue.
        Object[] values = (Object[]) array.getArray();
        float[] result = new float[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = ((Number) values[index]).floatValue();
        }
        return result;
    }
}
