// Stand-in for the outside hmi device library (hmi.network.sql_lite.ResultMetaDataImpl): result
// columns over an array of attributes.
package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * Reports columns from an attribute array, numbered from 1; other numbers throw SQLException.
 */
public class ResultMetaDataImpl implements ResultMetaData {

    private final Attribute[] attributes;

    public ResultMetaDataImpl(Attribute[] attributes) {
        this.attributes = attributes;
    }

    @Override
    public int getColumnCount() {
        return attributes.length;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return attribute(column).getType();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return attribute(column).getAlias();
    }

    private Attribute attribute(int column) throws SQLException {
        if (column < 1 || column > attributes.length) {
            throw new SQLException("column " + column + " out of range 1.." + attributes.length);
        }
        return attributes[column - 1];
    }
}
