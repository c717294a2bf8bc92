/*
 * Runs SQL requests against devices through the MibConnection library and returns them as Reactor
 * streams of responses. Each request goes through executeRequest on its own. It registers an
 * optional certificate fingerprint with the shared trust manager, opens a connection through a
 * callback-wrapped Mono and binds string parameters. It then runs either a query or a DML
 * statement, depending on whether the text starts with SELECT. The connection is closed once the
 * statement ends, library exceptions are mapped to ProtocolGatewayException with an error key, and
 * the fingerprint is removed however the request's Mono finishes.
 */
package com.brarilix.southbound.gateway.protocol.sql;

import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.error.ErrorKey;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;
import com.brarilix.southbound.gateway.protocol.http.GatewayTrustManager;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.RequestException;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.PreparedMibStatement;

import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.concurrent.Queues;

@Slf4j
@Component
public class SqlHandler implements ProtocolHandler {

    private final GatewayTrustManager trustManager;

    public SqlHandler(@Autowired GatewayTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public String getProtocol() {
        return "sql";
    }

    @Override
    public Mono<List<SqlResponse>> processMono(Collection<Request> requests) {
        // Gathers every response into one list; the Mono fails if any request failed, but only
        // after the other requests have run.
        return processFlux(requests).collectList();
    }

    @Override
    public Flux<SqlResponse> processFlux(Collection<Request> requests) {
        // Each element is cast to SqlRequest, so a request of another type fails the flux.
        // flatMapDelayError runs up to Queues.SMALL_BUFFER_SIZE requests at once with a prefetch
        // of XS_BUFFER_SIZE. It holds back request errors until the rest complete, so one failing
        // device does not cancel the others.
        return Flux.fromIterable(requests)
            .cast(SqlRequest.class)
            .flatMapDelayError(this::executeRequest, Queues.SMALL_BUFFER_SIZE, Queues.XS_BUFFER_SIZE);
    }

    private Mono<SqlResponse> executeRequest(SqlRequest sqlRequest) {
        // The fingerprint is registered by host and request id, and the doFinally at the end of
        // this chain removes it by the same id.
        if (sqlRequest.getFingerprint() != null) {
            trustManager.addFingerprint(sqlRequest.getHost(), sqlRequest.getId(), sqlRequest.getFingerprint());
        }
        String url = sqlRequest.getUrl();
        String statement = sqlRequest.getPreparedStatement();
        log.debug("execute " + statement + " on " + url);

        // Only a case-insensitive SELECT prefix picks the query path; text such as " select" with
        // leading whitespace, or a WITH query, goes through executeStatement.
        boolean isSelectStatement = statement.toUpperCase().startsWith("SELECT");

        // A fresh property map is built for each request, and the connect, login and logout
        // timeouts all take the request's single timeout value.
        Map<String, Object> props = new HashMap<>();
        props.put("factory", new MibConnection.JavaNativeFactory());
        props.put("docHelper", new XmlJavaDocHelper());
        props.put("connectTimeout", sqlRequest.getTimeout());
        props.put("loginTimeout", sqlRequest.getTimeout());
        props.put("logoutTimeout", sqlRequest.getTimeout());
        props.put("trustManager", trustManager);

        return getConnection(sqlRequest, url, props)
            .cast(MibConnection.class)
            .flatMap(conn -> {
                try {
                    PreparedMibStatement preparedStatement = conn.prepareStatement(sqlRequest.getPreparedStatement());
                    preparedStatement.setQueryTimeout(sqlRequest.getTimeout());
                    // Placeholders are 1-based as in JDBC, so placeholder i gets values[i - 1];
                    // for example, values {"a","b"} bind placeholders 1 and 2, both as strings.
                    for (int i=1; i <= sqlRequest.getValues().length; i++) {
                        preparedStatement.setString(i, sqlRequest.getValues()[i - 1]);
                    }
                    if (isSelectStatement) {
                        // doOnTerminate closes the connection after both success and error, but
                        // the close Mono is subscribed on its own, so the response does not wait
                        // for the close or see its errors.
                        return executeQuery(sqlRequest, preparedStatement)
                                .doOnTerminate(() -> closeConnection(conn).subscribe());
                    } else {
                        return executeStatement(sqlRequest, preparedStatement)
                                .doOnTerminate(() -> closeConnection(conn).subscribe());
                    }
                } catch (SQLException e) {
                    // If preparing or binding throws at once, the connection is closed first, and
                    // the SQLException is then emitted so it still passes through the error
                    // mapping below.
                    return closeConnection(conn).then(Mono.error(e));
                }
            })
            // the transient (timeout) case must be mapped before its SQLException superclass
            .onErrorMap(SQLTransientException.class, e -> new ProtocolGatewayException(e.getMessage(), e, ErrorKey.TIMEOUT))
            .onErrorMap(SQLException.class, e -> new ProtocolGatewayException(e.getMessage(), e, ErrorKey.SQL))
            .onErrorMap(LoginException.class,e -> new ProtocolGatewayException(e.getMessage(), e, ErrorKey.UNAUTHORIZED))
            .onErrorMap(RequestException.class,e -> new ProtocolGatewayException(e.getMessage(), e, ErrorKey.DEVICE_ERROR))
            .doFinally(s -> trustManager.removeFingerprint(sqlRequest.getId()));
    }

    /**
     * The connection attempt starts only on subscription; the library callback completes the Mono
     * with the connection or fails it, and that failure then reaches the error mapping in
     * executeRequest.
     */
    private static Mono<MibConnection> getConnection(SqlRequest sqlRequest, String url, Map<String, Object> props) {
        return Mono.create(
            sink -> MibConnection.getConnection(url, sqlRequest.getAuthentication(), props, new Callback<>(sink))
        );
    }

    /**
     * Nothing is closed until the returned Mono is subscribed, which is why callers either
     * subscribe to it or chain it with then.
     */
    private static Mono<Void> closeConnection(MibConnection conn) {
        return Mono.create(
            sink -> conn.close(new Callback<>(sink))
        );
    }

    /**
     * Completes with a response that carries the counts passed to the DML callback's onOk, one
     * list entry per count; resultSets stays null, so only updateCounts is written to JSON.
     */
    private static Mono<SqlResponse> executeStatement(SqlRequest sqlRequest, PreparedMibStatement preparedStatement) {
        return Mono.<List<Integer>>create(sink -> preparedStatement.execute(
                new MibStatement.DmlCB() {
                    @Override
                    public void onOk(Integer ... updateCount) {
                        sink.success(Arrays.asList(updateCount));
                    }
                    @Override
                    public void onFailure(Exception ex) {
                        sink.error(ex);
                    }
                }
        )).cast(List.class)
        .map(integers -> {
            SqlResponse sqlResponse = new SqlResponse(sqlRequest.getId());
            sqlResponse.setUpdateCounts(integers);
            return sqlResponse;
        });
    }

    /**
     * Wraps the callback's result-set list in a response; updateCounts stays null and is left out
     * of the JSON.
     */
    private static Mono<SqlResponse> executeQuery(SqlRequest sqlRequest, PreparedMibStatement preparedStatement) {
        return Mono.<List<NavigableResultSet>>create(sink -> preparedStatement.executeQuery(
                new MibStatement.SelectCB() {
                    @Override
                    public void onFailure(Exception ex) {
                        sink.error(ex);
                    }
                    @Override
                    public void onOk(List<NavigableResultSet> result) {
                        sink.success(result);
                    }
                }
        )).cast(List.class)
        .map(results -> new SqlResponse(sqlRequest.getId(), results));
    }
}
