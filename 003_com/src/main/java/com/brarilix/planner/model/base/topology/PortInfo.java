/*
 * Holds a port as a module and port number with an optional port type, and converts that pair to
 * and from a "module/port" identifier: module 2, port 14 becomes "2/14" and parses back the same
 * way.
 */
package com.brarilix.planner.model.base.topology;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brarilix.planner.model.base.product.PortType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@Builder(builderMethodName = "of")
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
public class PortInfo {
    @NonNull
    private Integer module;
    @NonNull
    private Integer portNumber;
    private PortType portType;

    @JsonIgnore
    final static String PORT_ID_FORMAT = "%d/%d";

    // Parses an identifier of the form "module/portNumber"
    public PortInfo(String identifier, PortType portType) {
        // Input without a "/" makes split[1] throw, and parts that are not numbers make parseInt
        // throw.
        String[] split = identifier.split("/");
        this.module = Integer.parseInt(split[0]);
        this.portNumber = Integer.parseInt(split[1]);
        this.portType = portType;
    }

    public String getIdentifier() {
        return String.format(PORT_ID_FORMAT, this.module, this.portNumber);
    }
}
