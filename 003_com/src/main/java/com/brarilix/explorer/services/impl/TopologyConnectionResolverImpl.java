/*
 * Turns the LLDP neighbour data held on seed hosts into connections between hosts already in the
 * topology. For each aux port entry of a seed host, it finds the remote host by chassis ID,
 * falling back to the neighbour IPs, and pairs a local and a remote connector. Unless an equal
 * connection is already present, it adds the connection and sends a TOPOLOGY_ELEMENT_ADDED event.
 * It must run while aux info is still on the hosts, and only hosts added beforehand can serve as
 * remote ends.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.TopologyEvent;
import com.brarilix.explorer.services.TopologyConnectionResolver;
import com.brarilix.explorer.services.TopologyEventNotifier;
import com.brarilix.southbound.functionblocks.topology.model.Topology;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnector;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TopologyConnectionResolverImpl implements TopologyConnectionResolver {

    @Override
    public void resolveConnections(Topology topology, TopologyEventNotifier topologyEventNotifier) {
        if (log.isDebugEnabled()) {
            log.debug("resolve connections");
        }

        for (TopologyHost host : topology.getHosts()) {
            if (!host.isSeedHost()) {
                continue;
            }
            for (int lldpLocPortNum : host.getAuxPortInfos().keySet()) {

                TopologyHost.AuxPortInfo api = host.getAuxPortInfo(lldpLocPortNum);
                TopologyPort localPort = host.getPortForLldpLocPortNum(lldpLocPortNum);

                // An entry whose remote host is found neither by chassis ID nor by any neighbour
                // IP produces no connection.
                TopologyHost remoteHost = topology.getHostForLldpChassisId(api.getLldpRemChassisId());
                if (remoteHost == null) {
                    if (api.getNeighborIps() != null && !api.getNeighborIps().isEmpty()) {
                        remoteHost = topology.getHostForIpAddresses(api.getNeighborIps());
                    }
                    if (remoteHost == null) {
                        continue;
                    }
                }

                TopologyPort remotePort = remoteHost.getPortByLldpPortId(api.getLldpRemPortId());

                // When a port is not found on either side, that connector is built from the
                // entry's remote port description instead. The same text is used for both ends.
                TopologyConnector localConnector = (localPort == null) ?
                        new TopologyConnector(host, api.getLldpRemPortDescr())
                        : new TopologyConnector(host, localPort);
                TopologyConnector remoteConnector = (remotePort == null) ?
                        new TopologyConnector(remoteHost, api.getLldpRemPortDescr())
                        : new TopologyConnector(remoteHost, remotePort);

                TopologyConnection connection = new TopologyConnection(localConnector, remoteConnector);

                if (!isDuplicate(topology, connection)) {
                    topology.addConnection(connection);
                    topologyEventNotifier.notify(
                            new TopologyEvent(TopologyEvent.Type.TOPOLOGY_ELEMENT_ADDED,
                                    Collections.emptyList(),
                                    Collections.singletonList(connection)));
                }
            }
        }
    }

    /**
     * Scans a copy of the connection list for an entry equal to refConnection that is not the same
     * instance. Equality is whatever TopologyConnection.equals defines. It is called before
     * refConnection is added, so only earlier connections are compared.
     */
    private boolean isDuplicate(Topology topology, TopologyConnection refConnection) {
        boolean isDuplicate = false;

        final List<TopologyConnection> connections = new ArrayList<>(topology.getConnections());

        for (TopologyConnection connection : connections) {
            if ((refConnection != connection) && refConnection.equals(connection)) {
                isDuplicate = true;
                break;
            }
        }

        return isDuplicate;
    }
}
