// Stands in for the licensing runtime's Attribute: the settings an ApplicationContext is created
// with.
package com.fenrora.licensing;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Attribute {

    private final Map<String, String> values = new HashMap<>();

    public Attribute() throws LicensingException, UnsupportedEncodingException {
    }

    public void set(String key, String value) throws LicensingException, UnsupportedEncodingException {
        values.put(key, value);
    }

    public void dispose() throws LicensingException {
        values.clear();
    }
}
