package com.brarilix.southbound.gateway.protocol.prosoft;

import com.brarilix.southbound.gateway.protocol.Response;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ProsoftResponse extends Response {
    private String productType;
    private String productName;
    private String serialNumber;
    private String moduleName;
    private String productNameCode;
    private String productRevision;
    private String softwareRevisionLevel;
    private String osRevisionLevel;
    private String macAddress;
    private String networkInterface;

    private InetAddress ipAddress;
    private InetAddress netMask;

    /**
     * Keyed by the port name from the reply, so a repeated name overwrites the earlier entry.
     */
    private Map<String, ProsoftAddress> ports = new HashMap<>();

    public ProsoftResponse(UUID requestId, String networkInterface, String discoverResponse) throws UnknownHostException, IllegalArgumentException {
        super(requestId);
        this.networkInterface = networkInterface;

        var split = discoverResponse.split("\n");
        // A short reply is skipped without error, giving a response with no product data and no
        // ports.
        if (split.length < 9) {
            return;
        }

        try {
            if (split[0].equals("DiscoverRS")) {
                initDiscoverRs(split);

                // Ports need at least three lines after the eight product lines, starting at index
                // 9.
                if (split.length < 12) {
                    return;
                }

                var addresses = Arrays.copyOfRange(split, 9, split.length);

                ports.put(addresses[0],
                        new ProsoftAddress(
                                split[4],
                                InetAddress.getByName(addresses[1]),
                                0,
                                ProsoftAddress.Type.HTTP,
                                InetAddress.getByName(addresses[2])
                        )
                );

                // A fourth and fifth address line form a second entry stored under the key "temp".
                // With exactly four lines, reading addresses[4] fails and ends as
                // IllegalArgumentException.
                if (addresses.length > 3) {
                    ports.put("temp",
                            new ProsoftAddress(
                                    split[4],
                                    InetAddress.getByName(addresses[3]),
                                    0,
                                    ProsoftAddress.Type.HTTP,
                                    InetAddress.getByName(addresses[4])
                            )
                    );
                }
            } else if (split[0].equals("DiscoverRS2")) {
                initDiscoverRs2(split);

                if (split.length < 12) {
                    return;
                }

                var addresses = Arrays.copyOfRange(split, 9, split.length);

                // Port entries carry an address type when any entry starts with "HTTP" (5 lines each), otherwise 4 lines each
                if (Arrays.stream(addresses).anyMatch(s -> s.startsWith("HTTP"))) {
                    for (int i = 0; i < addresses.length; i += 5) {
                        var ipSplit = addresses[i + 2].split(":");

                        ports.put(addresses[i],
                                new ProsoftAddress(
                                        addresses[i + 1],
                                        InetAddress.getByName(ipSplit[0]),
                                        ipSplit.length == 1 ? 0 : Integer.parseInt(ipSplit[1]),
                                        ProsoftAddress.Type.valueOf(addresses[i + 3]),
                                        InetAddress.getByName(addresses[i + 4])
                                )
                        );
                    }
                } else {
                    // Without type lines each entry is four lines and the type defaults to HTTP. A
                    // trailing partial entry overruns the array.
                    for (int i = 0; i < addresses.length; i += 4) {
                        var ipSplit = addresses[i + 2].split(":");

                        ports.put(addresses[i],
                                new ProsoftAddress(
                                        addresses[i + 1],
                                        InetAddress.getByName(ipSplit[0]),
                                        ipSplit.length == 1 ? 0 : Integer.parseInt(ipSplit[1]),
                                        ProsoftAddress.Type.HTTP,
                                        InetAddress.getByName(addresses[i + 3])
                                )
                        );
                    }
                }
            } else {
                throw new IllegalArgumentException("Response type " + split[0] + " not known");
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void initDiscoverRs2(String[] split) {
        setProductType(split[1]);
        setProductName(split[2]);
        setSerialNumber(split[3]);
        setModuleName(split[4]);
        setProductNameCode(split[5]);
        setProductRevision(split[6]);
        setSoftwareRevisionLevel(split[7]);
        setOsRevisionLevel(split[8]);
    }

    private void initDiscoverRs(String[] split) {
        setProductType(split[1]);
        setProductName(split[2]);
        setSerialNumber(split[3]);
        setModuleName(split[5]);
        setProductRevision(split[6]);
        setSoftwareRevisionLevel(split[7]);
        setOsRevisionLevel(split[8]);
    }
}
