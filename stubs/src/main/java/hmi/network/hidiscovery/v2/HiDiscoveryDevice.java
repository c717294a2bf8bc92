// Stand-in for the outside hmi device library (hmi.network.hidiscovery.v2.HiDiscoveryDevice): one
// device's HiDiscovery attributes, as its answer carries them (DEVICE-API.md section 1).
package hmi.network.hidiscovery.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HiDiscoveryDevice {

    private static final String[] TEXT_ATTRIBUTES = {"systemName", "productDescription", "softwareVersion",
        "macAddress", "interfaceType", "ipv4Address", "ipv4NetMask", "ipv4Gateway", "networkProtocol",
        "ipv6LinkLocalAddress", "discoveryMode"};

    private String uuid;
    private String systemName;
    private String productDescription;
    private String softwareVersion;
    private String macAddress;
    private String interfaceType;
    private String ipv4Address;
    private String ipv4NetMask;
    private String ipv4Gateway;
    private String networkProtocol;
    private String ipv6LinkLocalAddress;
    private String discoveryMode;
    private Boolean signaling;
    private Boolean passwordChange;
    private String errorString;

    public boolean hasError() {
        return errorString != null;
    }

    public boolean isSignaling() {
        return Boolean.TRUE.equals(signaling);
    }

    public boolean isPasswordChange() {
        return Boolean.TRUE.equals(passwordChange);
    }

    /**
     * The same device (uuid) with no attribute set, e.g. to fill in the attributes to change.
     */
    public HiDiscoveryDevice newEmptyClone() {
        HiDiscoveryDevice clone = new HiDiscoveryDevice();
        clone.uuid = uuid;
        return clone;
    }

    static HiDiscoveryDevice fromJson(JsonNode json) {
        HiDiscoveryDevice device = new HiDiscoveryDevice();
        device.uuid = text(json, "uuid");
        device.errorString = text(json, "error");
        device.systemName = text(json, "systemName");
        device.productDescription = text(json, "productDescription");
        device.softwareVersion = text(json, "softwareVersion");
        device.macAddress = text(json, "macAddress");
        device.interfaceType = text(json, "interfaceType");
        device.ipv4Address = text(json, "ipv4Address");
        device.ipv4NetMask = text(json, "ipv4NetMask");
        device.ipv4Gateway = text(json, "ipv4Gateway");
        device.networkProtocol = text(json, "networkProtocol");
        device.ipv6LinkLocalAddress = text(json, "ipv6LinkLocalAddress");
        device.discoveryMode = text(json, "discoveryMode");
        device.signaling = json.hasNonNull("signaling") ? json.get("signaling").asBoolean() : null;
        device.passwordChange = json.hasNonNull("passwordChange") ? json.get("passwordChange").asBoolean() : null;
        return device;
    }

    /**
     * The attributes that are set (not null), as the "attributes" of a set message.
     */
    ObjectNode attributesToJson() {
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        String[] values = {systemName, productDescription, softwareVersion, macAddress, interfaceType,
            ipv4Address, ipv4NetMask, ipv4Gateway, networkProtocol, ipv6LinkLocalAddress, discoveryMode};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                json.put(TEXT_ATTRIBUTES[i], values[i]);
            }
        }
        if (signaling != null) {
            json.put("signaling", signaling);
        }
        if (passwordChange != null) {
            json.put("passwordChange", passwordChange);
        }
        return json;
    }

    private static String text(JsonNode json, String name) {
        return json.hasNonNull(name) ? json.get(name).asText() : null;
    }
}
