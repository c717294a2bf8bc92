/*
 * Writes a NavigableResultSet as a JSON object. The object holds a columns array of type and label
 * entries taken from the metadata, then a rows array with each row's values in column order. Rows
 * are read by moving the result set's cursor with next(), so serializing uses up the cursor from
 * its current position. SQLExceptions are wrapped in IOException.
 */
package hmi.network.sql_lite;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.sql.SQLException;

public class NavigableResultSetSerializer extends StdSerializer<NavigableResultSet> {

    public NavigableResultSetSerializer() {
        this(null);
    }

    public NavigableResultSetSerializer(Class<NavigableResultSet> t) {
        super(t);
    }

    @Override
    public void serialize(NavigableResultSet resultSet, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
        try {
            gen.writeStartObject();

            ResultMetaData metaData = resultSet.getMetaData();

            gen.writeArrayFieldStart("columns");
            for(int i=1; i <= metaData.getColumnCount(); i++) {
                gen.writeStartObject();
                // The deserializer reads these fields by name, so their order here does not matter
                // to it.
                gen.writeObjectField("type", metaData.getColumnType(i));
                gen.writeObjectField("label", metaData.getColumnLabel(i));
                gen.writeEndObject();
            }
            gen.writeEndArray();

            gen.writeArrayFieldStart("rows");
            // Starts at the cursor's current position, so a result set already moved past two rows
            // writes only the rows after them.
            while(resultSet.next()) {
                gen.writeStartArray();
                for(int i=1; i <= metaData.getColumnCount(); i++) {
                    // Each value is written with Jackson's default handling for its runtime class,
                    // and reading it back restores only BIGINT and INTEGER columns as numbers.
                    Object object = resultSet.getObject(i, Object.class);
                    gen.writeObject(object);
                }
                gen.writeEndArray();
            }
            gen.writeEndArray();

            gen.writeEndObject();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
