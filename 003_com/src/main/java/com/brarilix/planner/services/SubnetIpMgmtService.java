/*
 * Declares subnet lookups returning SubnetV1Dto, by subnet id or member id, plus building a
 * SubnetInfoDto.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface SubnetIpMgmtService {

    Collection<SubnetV1Dto> findAllSubnets();

    Optional<SubnetV1Dto> findSubnetById(UUID subnetId);

    /**
     * Bitmask is a boxed Integer here, whereas SubnetService.createSubnetInfo takes a primitive
     * int.
     */
    SubnetInfoDto createSubnetInfo(String name, Integer bitmask);

    Optional<SubnetV1Dto> findSubnetByMemberId(UUID memberId);
}
