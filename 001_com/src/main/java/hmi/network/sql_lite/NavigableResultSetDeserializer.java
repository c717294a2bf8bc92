/*
 * Rebuilds a NavigableResultSet from the JSON that NavigableResultSetSerializer writes. That JSON
 * is an object with a columns array of type and label objects and a rows array of value arrays.
 * Column metadata is read first, because each cell's Java type depends on its column's SQL type
 * code. SQLExceptions raised while building the result set are wrapped in IOException.
 */
package hmi.network.sql_lite;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NavigableResultSetDeserializer extends StdDeserializer<NavigableResultSet> {

    public NavigableResultSetDeserializer() {
        // Jackson creates deserializers named in annotations through this no-argument constructor,
        // which passes no handled type.
        this(null);
    }

    public NavigableResultSetDeserializer(Class<?> vc) {
        super(vc);

    }

    @Override
    public NavigableResultSet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {

        try {

            JsonNode node = p.readValueAsTree();

            JsonNode columnNames = node.get("columns");
            // If columns is present but is not an array, size() is zero and no columns are added,
            // so every row cell then fails the column lookup.
            List<Attribute> colList = new ArrayList<>(columnNames.size());
            if(columnNames.isArray()) {
                for(JsonNode name : columnNames) {
                    colList.add(Attribute.createFromAlias(name.get("label").asText()).setType(name.get("type").asInt()));
                }
            }

            NavigableResultSetImpl navigableResultSet = new NavigableResultSetImpl(new ResultMetaDataImpl(colList.toArray(new Attribute[colList.size()])));

            JsonNode rows = node.get("rows");
            if(rows.isArray()) {
                for(JsonNode row : rows) {
                    // An entry is added for each element of rows, even one that is not an array,
                    // in which case that row keeps no values.
                    NavigableResultSetImpl.EntryImpl entry = navigableResultSet.createAndAddEntry();
                    if(row.isArray()) {
                        for(int c=0; c<row.size(); c++) {
                            JsonNode col = row.get(c);

                            // Cells map to columns by position, so a row with more cells than
                            // there are columns throws IndexOutOfBoundsException here.
                            int type = colList.get(c).getType();
                            if(col.isNull()) {
                                // Entry columns are 1-based, so cell c is stored in column c + 1.
                                entry.setValue(c + 1, null);
                            }
                            else {
                                // Only BIGINT and INTEGER come back as numbers, and every other
                                // type comes back as text; for example, a cell 3.5 in a DECIMAL
                                // column becomes the string "3.5".
                                switch (type) {
                                    case java.sql.Types.BIGINT:
                                        entry.setValue(c + 1, col.asLong());
                                        break;

                                    case java.sql.Types.INTEGER:
                                        entry.setValue(c + 1, col.asInt());
                                        break;

                                    default:
                                        entry.setValue(c + 1, col.asText());
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            return navigableResultSet;
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
