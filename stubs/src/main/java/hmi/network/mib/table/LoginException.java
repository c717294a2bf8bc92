// Stand-in for the outside hmi device library (hmi.network.mib.table.LoginException): the device
// refused the credentials.
package hmi.network.mib.table;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }
}
