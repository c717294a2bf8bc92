/*
 * Exposes subnets as SubnetV1Dto objects, each carrying a full gateway IPv4 address. The subnets
 * come from SubnetMgmtService. Subnets without IPv4 data are filtered out. For the rest, the
 * gateway address is assembled from the host range's network part and the gateway's host part,
 * then passed to MigrationMapper alongside the subnet.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.project.MigrationMapper;
import com.brarilix.planner.controllers.model.subnet.GatewayDto;
import com.brarilix.planner.controllers.model.subnet.IPv4DataDto;
import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMgmtService;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;
import com.brarilix.planner.services.SubnetIpMgmtService;
import com.brarilix.planner.services.SubnetService;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubnetIpMgmtServiceImpl implements SubnetIpMgmtService {

    @Autowired
    private MigrationMapper mapper;
    @Autowired
    private SubnetMgmtService service;
    @Autowired
    SubnetService subnetService;

    @Override
    public Collection<SubnetV1Dto> findAllSubnets() {
        // Subnets lacking IPv4 data are dropped rather than mapped, so the result can hold fewer
        // entries than getSubnets.
        return service.getSubnets().stream().filter(subnet -> subnet.getIpv4Data() != null).map(sub -> {
            IPv4DataDto ipv4Data = sub.getIpv4Data();
            String networkPart = ipv4Data.getInfo().getHostRange().getNetworkPart();
            String gatewayIPAddress = Optional.ofNullable(sub.getIpv4Data().getGateway())
                    .map(GatewayDto::address)
                    .map(Strings::trimToNull)
                    .map(host -> String.join(".", networkPart, host)).orElse(null);
            return mapper.map(sub, gatewayIPAddress, null);
        }).toList();
    }

    @Override
    public Optional<SubnetV1Dto> findSubnetById(UUID id) {
        // Returns empty both when no subnet has this id and when the subnet has no IPv4 data.
        return service.findSubnetById(id)
                .filter(subnet -> subnet.getIpv4Data() != null)
                .map(sub -> {
                    IPv4DataDto ipv4Data = sub.getIpv4Data();
                    String networkPart = ipv4Data.getInfo().getHostRange().getNetworkPart();
                    String gatewayIPAddress = Optional.ofNullable(sub.getIpv4Data().getGateway())
                            .map(GatewayDto::address)
                            .map(Strings::trimToNull)
                            .map(host -> String.join(".", networkPart, host)).orElse(null);
                    return mapper.map(sub, gatewayIPAddress, null);
                });
    }

    @Override
    public SubnetInfoDto createSubnetInfo(String address, Integer prefix) {
        // Passed straight through with no IPv4 filtering or gateway assembly.
        return service.createSubnetInfo(address, prefix);
    }

    @Override
    public Optional<SubnetV1Dto> findSubnetByMemberId(UUID idMember) {
        // Returns empty if the member belongs to no subnet or its subnet has no IPv4 data. The
        // gateway is built the same way as in findAllSubnets.
        return service.findSubnetByMemberId(idMember)
                .filter(subnet -> subnet.getIpv4Data() != null)
                .map(sub -> {
                    IPv4DataDto ipv4Data = sub.getIpv4Data();
                    String networkPart = ipv4Data.getInfo().getHostRange().getNetworkPart();
                    String gatewayIPAddress = Optional.ofNullable(ipv4Data.getGateway())
                            .map(GatewayDto::address)
                            .map(Strings::trimToNull)
                            .map(host -> String.join(".", networkPart, host)).orElse(null);
                    return mapper.map(sub, gatewayIPAddress, null);
                });
    }
}
