// Stand-in for the outside hmi device library (hmi.network.sql_lite.PreparedMibStatement): a
// statement with ? placeholders, bound as strings and sent to the device (DEVICE-API.md section 3).
package hmi.network.sql_lite;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects string parameters by 1-based index, padding skipped positions with null, then sends the
 * statement, the values and the timeout through the connection. On failure, the unwrapped error
 * goes to onFailure. Otherwise, execute passes on the answer's updateCounts, while executeQuery
 * builds one in-memory result set from the answer's columns and rows, converting each cell by its
 * column's SQL type code (VARCHAR where none is given).
 */
public class PreparedMibStatement extends MibStatement {

    private final String statement;
    private final List<String> values = new ArrayList<>();
    private int queryTimeout;

    PreparedMibStatement(MibConnection connection, String statement) {
        super(connection);
        this.statement = statement;
    }

    /**
     * @param queryTimeout ms the device may take to answer; 0 is no limit
     */
    public void setQueryTimeout(int queryTimeout) throws SQLException {
        if (queryTimeout < 0) {
            throw new SQLException("negative query timeout " + queryTimeout);
        }
        this.queryTimeout = queryTimeout;
    }

    public void setString(int parameter, String value) throws SQLException {
        if (parameter < 1) {
            throw new SQLException("parameter index " + parameter + " is below 1");
        }
        while (values.size() < parameter) {
            values.add(null);
        }
        values.set(parameter - 1, value);
    }

    /**
     * Runs a statement that changes data; the callback gets the device's update counts.
     */
    public void execute(DmlCB callback) {
        connection.send(statement, values, queryTimeout).whenComplete((answer, error) -> {
            if (error != null) {
                callback.onFailure(MibConnection.unwrap(error));
            } else {
                List<Integer> counts = new ArrayList<>();
                answer.path("updateCounts").forEach(n -> counts.add(n.asInt()));
                callback.onOk(counts.toArray(new Integer[0]));
            }
        });
    }

    /**
     * Runs a query; the callback gets its result set.
     */
    public void executeQuery(SelectCB callback) {
        connection.send(statement, values, queryTimeout).whenComplete((answer, error) -> {
            if (error != null) {
                callback.onFailure(MibConnection.unwrap(error));
                return;
            }
            try {
                callback.onOk(List.of(toResultSet(answer)));
            } catch (SQLException e) {
                callback.onFailure(e);
            }
        });
    }

    private static NavigableResultSet toResultSet(JsonNode answer) throws SQLException {
        List<Attribute> columns = new ArrayList<>();
        answer.path("columns").forEach(c -> columns.add(
            Attribute.createFromAlias(c.path("label").asText()).setType(c.path("type").asInt(Types.VARCHAR))));
        NavigableResultSetImpl resultSet = new NavigableResultSetImpl(
            new ResultMetaDataImpl(columns.toArray(new Attribute[0])));
        for (JsonNode row : answer.path("rows")) {
            NavigableResultSetImpl.EntryImpl entry = resultSet.createAndAddEntry();
            for (int c = 0; c < row.size(); c++) {
                entry.setValue(c + 1, toValue(row.get(c), c < columns.size() ? columns.get(c).getType() : Types.VARCHAR));
            }
        }
        return resultSet;
    }

    private static Object toValue(JsonNode cell, int type) {
        if (cell.isNull()) {
            return null;
        }
        return switch (type) {
            case Types.BIGINT -> cell.asLong();
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> cell.asInt();
            case Types.BOOLEAN, Types.BIT -> cell.asBoolean();
            default -> cell.isNumber() ? cell.numberValue() : cell.asText();
        };
    }
}
