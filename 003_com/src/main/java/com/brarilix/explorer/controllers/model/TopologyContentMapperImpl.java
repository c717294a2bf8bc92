/*
 * Converts a TopologyContent into a TopologyContentDto by walking its host and connection lists
 * and building a DTO for each element. toDto passes the hosts to the host list converter and the
 * connections to the connection list converter. Each connection maps its two connectors, and each
 * connector maps its host and port through the same host and port converters. No fields are kept
 * between calls, and every converter returns null for null input, so gaps in the source appear as
 * nulls in the result rather than as exceptions.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnector;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class TopologyContentMapperImpl implements TopologyContentMapper {

    @Override
    public TopologyContentDto toDto(TopologyContent topologyContent) {
        // A null content gives a null DTO; a content whose lists are null still gives a DTO, with
        // those lists left null.
        if ( topologyContent == null ) {
            return null;
        }

        List<TopologyHostDto> hosts = null;
        List<TopologyConnectionDto> connections = null;

        hosts = topologyHostListToTopologyHostDtoList( topologyContent.getHosts() );
        connections = topologyConnectionListToTopologyConnectionDtoList( topologyContent.getConnections() );

        TopologyContentDto topologyContentDto = new TopologyContentDto( hosts, connections );

        return topologyContentDto;
    }

    /**
     * Builds the DTO through its five-argument constructor, then fills the address and port sets,
     * which TopologyHostDto creates itself and exposes only through getters.
     */
    protected TopologyHostDto topologyHostToTopologyHostDto(TopologyHost topologyHost) {
        if ( topologyHost == null ) {
            return null;
        }

        UUID deviceId = null;
        String lldpChassisId = null;
        String sysName = null;
        String sysDescr = null;
        boolean seedHost = false;

        deviceId = topologyHost.getDeviceId();
        lldpChassisId = topologyHost.getLldpChassisId();
        sysName = topologyHost.getSysName();
        sysDescr = topologyHost.getSysDescr();
        seedHost = topologyHost.isSeedHost();

        TopologyHostDto topologyHostDto = new TopologyHostDto( deviceId, lldpChassisId, sysName, sysDescr, seedHost );

        // The DTO's sets exist from construction, so this guard passes; a null source set just
        // leaves the DTO set empty.
        if ( topologyHostDto.getIpAddresses() != null ) {
            Set<InetAddress> set = topologyHost.getIpAddresses();
            if ( set != null ) {
                topologyHostDto.getIpAddresses().addAll( set );
            }
        }
        // Ports are added as the same TopologyPort objects, not converted to TopologyPortDto; the
        // HashSet merges ports that TopologyPort's equals treats as the same.
        if ( topologyHostDto.getPorts() != null ) {
            Collection<TopologyPort> collection = topologyHost.getPorts();
            if ( collection != null ) {
                topologyHostDto.getPorts().addAll( collection );
            }
        }

        return topologyHostDto;
    }

    protected List<TopologyHostDto> topologyHostListToTopologyHostDtoList(List<TopologyHost> list) {
        if ( list == null ) {
            return null;
        }

        // Sized to the source list; order and length are kept, and a null element becomes a null
        // entry, e.g. [h1, null] gives [dto1, null].
        List<TopologyHostDto> list1 = new ArrayList<TopologyHostDto>( list.size() );
        for ( TopologyHost topologyHost : list ) {
            list1.add( topologyHostToTopologyHostDto( topologyHost ) );
        }

        return list1;
    }

    protected TopologyPortDto topologyPortToTopologyPortDto(TopologyPort topologyPort) {
        if ( topologyPort == null ) {
            return null;
        }

        int ifIndex = 0;
        String lldpLocPortDesc = null;

        ifIndex = topologyPort.getIfIndex();
        lldpLocPortDesc = topologyPort.getLldpLocPortDesc();

        TopologyPortDto topologyPortDto = new TopologyPortDto( ifIndex, lldpLocPortDesc );

        return topologyPortDto;
    }

    protected TopologyConnectorDto topologyConnectorToTopologyConnectorDto(TopologyConnector topologyConnector) {
        if ( topologyConnector == null ) {
            return null;
        }

        TopologyHostDto host = null;
        TopologyPortDto port = null;

        // Host and port are read from public fields. The host is converted afresh on each call, so
        // a host that appears in several connectors becomes several separate DTO instances rather
        // than one shared one.
        host = topologyHostToTopologyHostDto( topologyConnector.host );
        port = topologyPortToTopologyPortDto( topologyConnector.port );

        TopologyConnectorDto topologyConnectorDto = new TopologyConnectorDto( host, port );

        return topologyConnectorDto;
    }

    protected TopologyConnectionDto topologyConnectionToTopologyConnectionDto(TopologyConnection topologyConnection) {
        if ( topologyConnection == null ) {
            return null;
        }

        TopologyConnectorDto connector1 = null;
        TopologyConnectorDto connector2 = null;

        // Each end is converted on its own; a null connector gives a null end while the other end
        // is still mapped.
        connector1 = topologyConnectorToTopologyConnectorDto( topologyConnection.connector1 );
        connector2 = topologyConnectorToTopologyConnectorDto( topologyConnection.connector2 );

        TopologyConnectionDto topologyConnectionDto = new TopologyConnectionDto( connector1, connector2 );

        return topologyConnectionDto;
    }

    protected List<TopologyConnectionDto> topologyConnectionListToTopologyConnectionDtoList(List<TopologyConnection> list) {
        if ( list == null ) {
            return null;
        }

        // Same pattern as the host list: one DTO per connection in source order, with null entries
        // kept.
        List<TopologyConnectionDto> list1 = new ArrayList<TopologyConnectionDto>( list.size() );
        for ( TopologyConnection topologyConnection : list ) {
            list1.add( topologyConnectionToTopologyConnectionDto( topologyConnection ) );
        }

        return list1;
    }
}
