// Stands in for network switches: one entry of the device stand-in's JSON file (see DeviceSim).
package devicesim;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceConfig {
    public String address;
    public String netmask = "255.255.255.0";
    public String gateway = "0.0.0.0";
    public String uuid;
    public String serial;
    public String mac;
    public String systemName;
    public String location = "";
    public String contact = "";
    public String product = "Simulated switch";
    public String productType = "Switch";
    public String productCode = "SIM";
    public String softwareVersion = "1.0.0";
    public String password = "private";
    /** P5 (json_rpc), MOPS (older, mops_data) or PLAIN (web page only, e.g. a Prosoft module). */
    public String kind = "P5";
    public boolean hidiscovery = true;
    public String discoveryMode = "read-write";
    public boolean prosoft = false;
    public String secureBoot = "NOT_SUPPORTED";
    /** null: allowunsignedfirmware.get is not supported. */
    public Boolean allowUnsignedFirmware;
    public int rebootSeconds = 5;
    public List<Port> ports = new ArrayList<>();
    public List<Neighbour> lldp = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Port {
        /** module/port, e.g. 1/3 */
        public String name;
        /** Mbit/s */
        public int speed = 1000;
        public String media = "C";
        /** default: "Module: M Port: P - <speed> Mbit/s <media>" */
        public String descr;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Neighbour {
        public String localPort;
        public String chassisId;
        public String portId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class File {
        public List<DeviceConfig> devices = new ArrayList<>();
    }
}
