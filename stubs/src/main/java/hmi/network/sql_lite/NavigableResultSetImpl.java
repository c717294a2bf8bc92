// Stand-in for the outside hmi device library (hmi.network.sql_lite.NavigableResultSetImpl): a
// result set held in memory, filled row by row.
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NavigableResultSetImpl implements NavigableResultSet {

    private final ResultMetaDataImpl metaData;
    private final List<EntryImpl> entries = new ArrayList<>();
    private int cursor = -1;

    public NavigableResultSetImpl(ResultMetaDataImpl metaData) {
        this.metaData = metaData;
    }

    /**
     * Appends an empty row (all values null).
     */
    public EntryImpl createAndAddEntry() {
        EntryImpl entry = new EntryImpl(metaData.getColumnCount());
        entries.add(entry);
        return entry;
    }

    @Override
    public ResultMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean next() {
        if (cursor < entries.size()) {
            cursor++;
        }
        return cursor < entries.size();
    }

    /**
     * The value of the current row, if it is a type (or null); a value of another type is an
     * SQLException.
     */
    @Override
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        if (cursor < 0 || cursor >= entries.size()) {
            throw new SQLException("no current row");
        }
        Object value = entries.get(cursor).values[entries.get(cursor).index(column)];
        if (value != null && !type.isInstance(value)) {
            throw new SQLException("column " + column + " holds " + value.getClass().getName() + ", not " + type.getName());
        }
        return type.cast(value);
    }

    public static class EntryImpl {

        private final Object[] values;

        EntryImpl(int columns) {
            values = new Object[columns];
        }

        public void setValue(int column, Object value) throws SQLException {
            values[index(column)] = value;
        }

        private int index(int column) throws SQLException {
            if (column < 1 || column > values.length) {
                throw new SQLException("column " + column + " out of range 1.." + values.length);
            }
            return column - 1;
        }
    }
}
