// Stand-in for the outside hmi device library (hmi.network.sql_lite.MibStatement): a statement on
// a device's MIB tables and the callbacks its results come back through.
package hmi.network.sql_lite;

import java.util.List;

public abstract class MibStatement {

    protected final MibConnection connection;

    protected MibStatement(MibConnection connection) {
        this.connection = connection;
    }

    /**
     * Result of a statement that changes data: one update count per statement.
     */
    public interface DmlCB {

        void onOk(Integer... updateCount);

        void onFailure(Exception e);
    }

    /**
     * Result of a query: its result sets.
     */
    public interface SelectCB {

        void onOk(List<NavigableResultSet> result);

        void onFailure(Exception e);
    }
}
