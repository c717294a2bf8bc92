// Stand-in for the outside hmi device library (hmi.network.sql_lite.MibConnection): a connection to
// the MIB of one device over HTTPS. Wire format as DEVICE-API.md section 3: each statement is a
// POST of {"statement","values"} to the device URL with HTTP basic auth; the device certificate is
// checked by the trust manager given in the properties.
package hmi.network.sql_lite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.RequestException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MibConnection {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient client;
    private final URI uri;
    private final String authorization;
    private volatile boolean closed;

    private MibConnection(HttpClient client, URI uri, String authorization) {
        this.client = client;
        this.uri = uri;
        this.authorization = authorization;
    }

    /**
     * Makes the HTTP(S) client of a connection.
     */
    public static class JavaNativeFactory {

        public JavaNativeFactory() {
            // stateless
        }

        HttpClient createClient(TrustManager trustManager, Integer connectTimeout) throws GeneralSecurityException {
            HttpClient.Builder builder = HttpClient.newBuilder();
            if (trustManager != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                builder.sslContext(sslContext);
            }
            if (connectTimeout != null && connectTimeout > 0) {
                builder.connectTimeout(Duration.ofMillis(connectTimeout));
            }
            return builder.build();
        }
    }

    /**
     * Opens a connection to the device MIB at url.
     *
     * @param authentication "user:password" for HTTP basic auth, or null for none
     * @param props "factory" (a JavaNativeFactory), "trustManager" (a TrustManager), "connectTimeout"
     *              (ms, Integer); others are ignored
     */
    public static void getConnection(String url, String authentication, Map<String, Object> props,
                                      AsyncCallback<MibConnection> callback) {
        try {
            Object factory = props.get("factory");
            HttpClient client = (factory instanceof JavaNativeFactory f ? f : new JavaNativeFactory())
                .createClient((TrustManager) props.get("trustManager"), (Integer) props.get("connectTimeout"));
            String authorization = authentication == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(authentication.getBytes(StandardCharsets.UTF_8));
            callback.onSuccess(new MibConnection(client, URI.create(url), authorization));
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            callback.onFailure(new SQLException("cannot connect to " + url + ": " + e.getMessage(), e));
        }
    }

    public PreparedMibStatement prepareStatement(String statement) throws SQLException {
        if (closed) {
            throw new SQLException("connection closed");
        }
        return new PreparedMibStatement(this, statement);
    }

    public void close(AsyncCallback<Void> callback) {
        closed = true;
        client.close();
        callback.onSuccess(null);
    }

    /**
     * Posts the statement. Fails with SQLTimeoutException on timeout, LoginException on 401,
     * SQLException on 400 (the device's error text), RequestException on other statuses or when the
     * device cannot be reached.
     */
    CompletableFuture<JsonNode> send(String statement, List<String> values, int timeout) {
        if (closed) {
            return CompletableFuture.failedFuture(new SQLException("connection closed"));
        }
        ObjectNode body = MAPPER.createObjectNode().put("statement", statement);
        values.forEach(body.putArray("values")::add);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (timeout > 0) {
            request.timeout(Duration.ofMillis(timeout));
        }
        return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
            .handle((response, error) -> {
                if (error != null) {
                    Throwable cause = unwrap(error);
                    throw new CompletionException(cause instanceof HttpTimeoutException
                        ? new SQLTimeoutException("no answer from " + uri + " in " + timeout + " ms", cause)
                        : new RequestException("request to " + uri + " failed: " + cause, cause));
                }
                return answer(response);
            });
    }

    private JsonNode answer(HttpResponse<String> response) {
        JsonNode json;
        try {
            json = MAPPER.readTree(response.body());
        } catch (IOException e) {
            json = MAPPER.createObjectNode();
        }
        Exception failure = switch (response.statusCode()) {
            case 200 -> null;
            case 401 -> new LoginException("login to " + uri + " refused");
            case 400 -> new SQLException(json.path("error").asText("bad statement"));
            default -> new RequestException("device " + uri + " answered HTTP " + response.statusCode());
        };
        if (failure != null) {
            throw new CompletionException(failure);
        }
        return json;
    }

    static Exception unwrap(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause instanceof Exception e ? e : new RequestException(cause.toString(), cause);
    }
}
