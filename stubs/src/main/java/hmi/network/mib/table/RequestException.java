// Stand-in for the outside hmi device library (hmi.network.mib.table.RequestException): a request
// to the device failed (no answer, an unexpected status).
package hmi.network.mib.table;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
