// Stands in for the licensing runtime's ApplicationContext. It has no license store and no machine
// identity, so it refuses every request with the runtime's status for it: a license-info query
// finds no license at any index, every other query (lock code, fingerprint) finds no machine id, no
// key can be verified on install, and there is nothing to uninstall.
package com.fenrora.licensing;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplicationContext {

    // status codes as the runtime reports them (see LicensingConstants)
    private static final int SNTL_NO_MORE_FEATURES = 210010;
    private static final int SNTL_INVALID_LICENSE = 210092;
    private static final int SNTL_NO_SUCH_LICENSE = 210140;
    private static final int SNTL_NO_AVAILABLE_MACHINE_ID = 210151;

    private static final Pattern QUERY_NAME = Pattern.compile("query\\s*=\\s*\"([^\"]*)\"");

    private Attribute attribute;

    public ApplicationContext(Attribute attribute) throws LicensingException, UnsupportedEncodingException {
        this.attribute = attribute;
    }

    public String getInfo(String scopeXml, String queryXml) throws LicensingException, UnsupportedEncodingException {
        Matcher query = QUERY_NAME.matcher(queryXml);
        String name = query.find() ? query.group(1) : "";
        if ("licenseInfo".equals(name)) {
            throw new LicensingException(SNTL_NO_MORE_FEATURES, "no license installed");
        }
        throw new LicensingException(SNTL_NO_AVAILABLE_MACHINE_ID, "no machine id for query " + name);
    }

    public void install(String licenseKey, String reserved) throws LicensingException, UnsupportedEncodingException {
        throw new LicensingException(SNTL_INVALID_LICENSE, "license key cannot be verified");
    }

    public void uninstall(String uninstallXml) throws LicensingException, UnsupportedEncodingException {
        throw new LicensingException(SNTL_NO_SUCH_LICENSE, "no license installed");
    }

    public void dispose() throws LicensingException {
        attribute = null;
    }
}
