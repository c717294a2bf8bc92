package com.brarilix.planner.services;

import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetInfo;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.subnet.VlanMember;
import com.brarilix.planner.model.base.subnet.VlanPortMember;
import com.brarilix.planner.model.base.subnet.VlanSettings;

import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface SubnetService {
    Subnet create(Subnet subnet);
    Collection<Subnet> findAll();
    Subnet update(Subnet subnet);
    void delete(UUID subnetId);
    Optional<Subnet> findSubnetById(UUID subnetId);
    /**
     * Takes a primitive int bitmask, so null cannot be passed here.
     */
    SubnetInfo createSubnetInfo(String name, int bitmask);
    List<Validation> validate(Subnet subnet);
    boolean deleteAll();
    Map<String, Object> findPropertiesById(UUID objectId);
    Map<String, Object> saveProperties(UUID objectId, Map<String, Object> propertiesData);
    Map<String, Object> updateProperties(UUID objectId, Map<String, Object> propertiesData);
    Optional<Subnet> findSubnetByMemberId(UUID memberId);
    /**
     * Members are given as a map from member id to IPv4 address section; patchMembers takes the
     * same shape.
     */
    Optional<Subnet> updateMembers(UUID subnetId, Map<UUID, IPv4AddressSection> members);
    /**
     * The layer and its initial properties, keyed by object id, are set together in one call.
     */
    void setDefaultSubnetLayer(SubnetLayer subnetLayer, Map<UUID, Map<String, Object>> propertiesInit);
    SubnetLayer getDefaultSubnetLayer();
    Map<UUID, Map<String, Object>> getProperties();
    Optional<UUID> deleteMember(UUID memberId);
    Optional<Subnet> patchMembers(UUID subnetId, Map<UUID, IPv4AddressSection> map);
    Optional<Ipv4Settings> findIpv4SettingsByMemberId(UUID memberId);
    Optional<VlanMember> findVlanMemberByDeviceId(UUID deviceId);
    Set<VlanPortMember> findVlanPortMemberByDeviceId(UUID deviceId);
    Map<UUID, Ipv4Settings> getMemberToIpv4Settings();
    /**
     * Deletes the provided members from subnets within the Subnet layer.
     *
     * @param memberIds ids of the members to be removed
     * @return Set of subnets that have been affected
     */
    Set<UUID> deleteMembers(Collection<UUID> memberIds);
    /**
     * Each id maps to a set, so one key can hold several gateway settings.
     */
    Map<UUID, Set<GatewaySettings>> getGatewaySettings();
    /**
     * Keyed by connection id here and by device id in the next method, each mapping to a set of
     * subnets.
     */
    Map<UUID, Set<Subnet>> findAllVlanAffectedConnections();
    Map<UUID, Set<Subnet>> findAllVlanAffectedDevices();
    Set<Subnet> findSubnetForDevice(UUID deviceId);
    Collection<UUID> findAllGatewayIds();
    /**
     * Per subnet there is at most one gateway setting, while the per-device lookup below can
     * return several.
     */
    Optional<GatewaySettings> findGatewaySettingBySubnetId(UUID subnetId);
    Set<GatewaySettings> findGatewaySettingsByDeviceId(UUID deviceId);
    Set<VlanSettings> findVlanDataByDeviceId(UUID deviceId);
    Set<UUID> findPossibleMembers(Subnet subnet);
    /**
     * Looks up all possible subnets of the device with the given id.
     *
     * @param deviceId the id of the device that is used to find possible
     * subnets
     * @return the possible subnets of the device
     */
    Set<Subnet> findPossibleSubnetByDeviceId(UUID deviceId);
    Optional<Subnet> deleteGateway(UUID subnetId);
    Optional<Subnet> updateGateway(UUID subnetId, IPv4Data.Gateway gateway);
    Set<Subnet> getOverlappingIPSubnets(Subnet subnet);

    /**
     * Returns all possible gateways for the subnet which are inside the
     * subnet's address space.
     *
     * @param subnet the subnet, which the possible gateways shall be
     * looked up for
     * @return the list of all possible gateways of the subnet
     */
    Collection<UUID> findPossibleGateways(Subnet subnet);

    Collection<Subnet> findAllSubnetsOfGateway(UUID gatewayId);
}
