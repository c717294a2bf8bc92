/*
 * Converts a TopologyEvent into a TopologyEventDto by copying the event type and turning its host
 * and connection lists into DTO lists. It creates the DTO empty and fills it through setters, then
 * follows the chain: connection to two connectors, connector to host and port. The converters hold
 * no fields and return null for null input, so one Spring component instance serves every caller.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.TopologyEvent;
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
public class TopologyEventMapperImpl implements TopologyEventMapper {

    @Override
    public TopologyEventDto toDto(TopologyEvent topologyEvent) {
        // A null event gives a null DTO; otherwise each field is set even when its source is null.
        if ( topologyEvent == null ) {
            return null;
        }

        TopologyEventDto topologyEventDto = new TopologyEventDto();

        // The enum type value is copied as is.
        topologyEventDto.setType( topologyEvent.getType() );
        topologyEventDto.setHosts( topologyHostListToTopologyHostDtoList( topologyEvent.getHosts() ) );
        topologyEventDto.setConnections( topologyConnectionListToTopologyConnectionDtoList( topologyEvent.getConnections() ) );

        return topologyEventDto;
    }

    /**
     * Constructor fields are copied first, because the DTO's address and port sets can only be
     * filled once the DTO exists.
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

        // The set is never null here, since TopologyHostDto initialises it; a null source only
        // leaves it empty.
        if ( topologyHostDto.getIpAddresses() != null ) {
            Set<InetAddress> set = topologyHost.getIpAddresses();
            if ( set != null ) {
                topologyHostDto.getIpAddresses().addAll( set );
            }
        }
        if ( topologyHostDto.getPorts() != null ) {
            Collection<TopologyPort> collection = topologyHost.getPorts();
            if ( collection != null ) {
                // Port objects are shared with the source host rather than copied, and the HashSet
                // drops any that compare equal.
                topologyHostDto.getPorts().addAll( collection );
            }
        }

        return topologyHostDto;
    }

    protected List<TopologyHostDto> topologyHostListToTopologyHostDtoList(List<TopologyHost> list) {
        if ( list == null ) {
            return null;
        }

        // Keeps the input order and length; a null host becomes a null entry.
        List<TopologyHostDto> list1 = new ArrayList<TopologyHostDto>( list.size() );
        for ( TopologyHost topologyHost : list ) {
            list1.add( topologyHostToTopologyHostDto( topologyHost ) );
        }

        return list1;
    }

    /**
     * Only the interface index and the local port description are carried over.
     */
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

        // The host is mapped anew for every connector, so the same source host yields distinct DTO
        // objects.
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

        // The two ends are mapped independently, and a null on one side does not stop the other.
        connector1 = topologyConnectorToTopologyConnectorDto( topologyConnection.connector1 );
        connector2 = topologyConnectorToTopologyConnectorDto( topologyConnection.connector2 );

        TopologyConnectionDto topologyConnectionDto = new TopologyConnectionDto( connector1, connector2 );

        return topologyConnectionDto;
    }

    protected List<TopologyConnectionDto> topologyConnectionListToTopologyConnectionDtoList(List<TopologyConnection> list) {
        if ( list == null ) {
            return null;
        }

        // One DTO per connection in order, with null elements preserved.
        List<TopologyConnectionDto> list1 = new ArrayList<TopologyConnectionDto>( list.size() );
        for ( TopologyConnection topologyConnection : list ) {
            list1.add( topologyConnectionToTopologyConnectionDto( topologyConnection ) );
        }

        return list1;
    }
}
