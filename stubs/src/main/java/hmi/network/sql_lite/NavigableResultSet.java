// Stand-in for the outside hmi device library (hmi.network.sql_lite.NavigableResultSet): the rows of
// a query, read JDBC-like with a cursor that starts before the first row.
package hmi.network.sql_lite;

import java.sql.SQLException;

public interface NavigableResultSet {

    ResultMetaData getMetaData() throws SQLException;

    boolean next() throws SQLException;

    <T> T getObject(int column, Class<T> type) throws SQLException;
}
