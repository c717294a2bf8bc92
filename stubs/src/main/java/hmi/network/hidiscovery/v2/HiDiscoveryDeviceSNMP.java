// Stand-in for the outside hmi device library (hmi.network.hidiscovery.v2.HiDiscoveryDeviceSNMP):
// the registry of SNMP enterprise numbers and their names used when decoding SNMP answers.
package hmi.network.hidiscovery.v2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HiDiscoveryDeviceSNMP {

    private static final Map<String, String> ENTERPRISES = new ConcurrentHashMap<>();

    private HiDiscoveryDeviceSNMP() {
    }

    public static void addEnterprise(String id, String name) {
        ENTERPRISES.put(id, name);
    }
}
