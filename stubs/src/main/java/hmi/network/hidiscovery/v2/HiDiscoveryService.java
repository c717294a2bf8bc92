// Stand-in for the outside hmi device library (hmi.network.hidiscovery.v2.HiDiscoveryService): the
// formats a scan asks the devices to answer in. The stand-in devices answer JSON.
package hmi.network.hidiscovery.v2;

public final class HiDiscoveryService {

    private HiDiscoveryService() {
    }

    public enum DataFormat {
        SNMP_AND_JSON
    }
}
