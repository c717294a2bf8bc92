// Stand-in for the outside hmi device library (hmi.network.sql_lite.ResultMetaData): the columns of
// a result set, numbered from 1 as in JDBC.
package hmi.network.sql_lite;

import java.sql.SQLException;

public interface ResultMetaData {

    int getColumnCount() throws SQLException;

    int getColumnType(int column) throws SQLException;

    String getColumnLabel(int column) throws SQLException;
}
