// Stands in for the licensing runtime's LicensingAPI. The stand-in holds no native resources, so
// cleanup has nothing to release.
package com.fenrora.licensing;

public class LicensingAPI {

    public static void cleanup() {
    }
}
