package com.brarilix.planner.model.base.topology;

import com.brarilix.planner.model.base.Network;
import com.brarilix.planner.model.base.TerminationPoint;

/**
 * The end of a connection at a device.
 */
public class Interface extends TerminationPoint<Device, Network> {

    public Interface(Network network, Device device) {
        super(network, device);
    }
}
