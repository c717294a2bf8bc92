/*
 * Holds the response for one SQL request: either the result sets of a query or the update counts
 * of a DML statement, with a null field left out of JSON. Result sets go through the custom
 * NavigableResultSet serializer and deserializer one element at a time.
 */
package com.brarilix.southbound.gateway.protocol.sql;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.brarilix.southbound.gateway.protocol.Response;

import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.NavigableResultSetDeserializer;
import hmi.network.sql_lite.NavigableResultSetSerializer;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class SqlResponse extends Response {

    /**
     * contentUsing applies the custom serializer and deserializer to each element of the list, not
     * to the list itself.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(contentUsing = NavigableResultSetSerializer.class)
    @JsonDeserialize(contentUsing = NavigableResultSetDeserializer.class)
    private List<NavigableResultSet> resultSets;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> updateCounts;

    /**
     * Leaves both lists null; executeStatement uses this constructor and then sets only
     * updateCounts.
     */
    protected SqlResponse(UUID requestId) {
        super(requestId);
    }

    public SqlResponse(UUID requestId, List<NavigableResultSet> results){
        this(requestId);
        this.resultSets = results;
    }
}
