/*
 * Spring service that wraps one in-memory SubnetLayer, built over the default topology, and a
 * PropertiesService that stores key/value maps per UUID. Create, read, update and delete calls are
 * passed to the layer; deletes remove the matching properties first. Other methods build derived
 * views: IPv4 settings for each member, gateway settings, and VLAN maps that link each connection
 * or device in a VLAN subnet's partial topology to the subnets covering it. setDefaultSubnetLayer
 * swaps the whole layer, stores the given properties and calls init on the new layer.
 */
package com.brarilix.planner.services.impl;

import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.IPv4Data.Gateway;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetInfo;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.subnet.VlanMember;
import com.brarilix.planner.model.base.subnet.VlanPortMember;
import com.brarilix.planner.model.base.subnet.VlanSettings;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.PropertiesService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;

import inet.ipaddr.Address;
import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressSection;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubnetServiceImpl implements SubnetService {

	/**
	 * Every method reads this field at call time, so replacing it in setDefaultSubnetLayer takes
	 * effect at once for all later calls.
	 */
	private SubnetLayer subnetLayer;
	
	@Autowired
	private TopologyService topo;
	
	@Autowired
	private PropertiesService props;
	
	@PostConstruct
	void init() {
		// When no default topology exists, an empty Topology is used, so the layer is always set
		// after startup.
		subnetLayer = new SubnetLayer(topo.getDefaultTopology().orElse(new Topology()));
	}
	
	@Override
	public Subnet create(Subnet subnet) {
		// Only a missing id is generated; an id supplied by the caller is kept.
		if(subnet.getId() == null) {
			subnet.setId(UUID.randomUUID());
		}
		return subnetLayer.add(subnet);
	}

	@Override
	public Collection<Subnet> findAll() {
		return subnetLayer.findAll();
	}

	@Override
	public Subnet update(Subnet source) {
		return subnetLayer.update(source, false);
	}

	@Override
	public void delete(UUID id) {
		// Properties are removed before the subnet, keyed by the same id.
		props.deleteProperties(id);
		subnetLayer.deleteSubnet(id);
	}

	@Override
	public Optional<UUID> deleteMember(UUID id) {
		props.deleteProperties(id);
		return subnetLayer.deleteMember(id);
	}

	@Override
	public Set<UUID> deleteMembers(Collection<UUID> ids) {
		props.deleteProperties(ids);
		return subnetLayer.deleteMembers(ids);
	}

	@Override
	public Optional<Subnet> findSubnetById(UUID id) {
		return subnetLayer.findById(id);
	}

	@Override
	public SubnetInfo createSubnetInfo(String ip, int prefix) {
		return subnetLayer.getSubnetInfo(ip, prefix);
	}

	@Override
	public List<Validation> validate(Subnet subnet) {
		return subnetLayer.validate(subnet, true);
	}

	@Override
	public boolean deleteAll() {
		// All properties are cleared at once, then each subnet is deleted by id; the method
		// returns true whatever the layer does.
		props.clear();
		subnetLayer.findAll()
			.stream()
			.map(BaseId::getId)
			.forEach(subnetLayer::deleteSubnet);
		return true;
	}
	

	@Override
	public Map<String, Object> findPropertiesById(UUID id) {
		return props.getProperties(id);
	}

	@Override
	public Map<String, Object> saveProperties(UUID id, Map<String, Object> properties) {
		return props.setProperties(id, properties);
	}

	@Override
	public Map<String, Object> updateProperties(UUID id, Map<String, Object> update) {
		return props.updateProperties(id, update);
	}

	@Override
	public Optional<Subnet> findSubnetByMemberId(UUID memberId) {
		return subnetLayer.findSubnetByMemberId(memberId);
	}

	@Override
	public Optional<Subnet> updateMembers(UUID id, Map<UUID, IPv4AddressSection> mapping) {
		// Replaces the whole member map and updates with false; if the id matches no subnet, the
		// result is empty and nothing changes.
		return subnetLayer.findById(id)
				.map(s -> {
					s.setMembers(mapping);
					return subnetLayer.update(s, false);
				});
	}
	
	@Override
	public Optional<Subnet> patchMembers(UUID id, Map<UUID, IPv4AddressSection> mapping) {
		return subnetLayer.findById(id)
				.map(s -> {
					// Merges into the existing map, so a member already present gets the new host
					// section and members not in the mapping stay. The update here passes true
					// instead of false.
					s.getMembers().putAll(mapping);
					return subnetLayer.update(s, true);
				});
	}

	@Override
	public void setDefaultSubnetLayer(SubnetLayer subnetLayer, Map<UUID, Map<String,Object>> properties) {
		// Properties are stored before the new layer is installed, and init runs only after the
		// field holds the new layer.
		props.set(properties);
		this.subnetLayer = subnetLayer;
		this.subnetLayer.init();
	}

	@Override
	public SubnetLayer getDefaultSubnetLayer() {
		return subnetLayer;
	}

	@Override
	public Map<UUID, Map<String, Object>> getProperties() {
		return props.get();
	}
	
	/**
	 * Builds a function tied to one member id. It returns null when the subnet, its IPv4 data or
	 * its info is missing. An address is the network part of the host range with the member's host
	 * section appended: network part 10.0.0 plus host section 7 gives 10.0.0.7.
	 */
	private Function<Subnet, Ipv4Settings> toIpv4Settings(UUID memberId){
		return subnet -> {
			if(subnet == null) {
				return null;
			}
			IPv4Data ipv4Data = subnet.getIpv4Data();
			if(ipv4Data == null) {
				return null;
			}
			SubnetInfo info = ipv4Data.getInfo();
			if(info == null) {
				return null;
			}
			// A subnet without this member still yields settings, with a null address.
			String ipv4 = Optional.ofNullable(subnet.getMembers())
					.map(m -> m.get(memberId))
					.map(host -> {
						IPv4AddressSection hostPart = info.getHostRange().getNetworkPart();
						return new IPv4Address(hostPart.append(host)).toString();
					})
					.orElse(null);
			String gwIp = Optional.ofNullable(ipv4Data.getGateway())
					.map(gw -> {
						IPv4AddressSection hostPart = info.getHostRange().getNetworkPart();
						// A gateway without its own address falls back to the gateway device's
						// member host part; without either, no gateway IP is given.
						IPv4AddressSection address = Optional.ofNullable(gw.address())
								.or(() -> Optional.ofNullable(subnet.getMembers()).map(m -> m.get(gw.id())))
								.orElse(null);
						// With neither a gateway address nor a member entry for the gateway id,
						// the gateway stays null.
						return address == null ? null : new IPv4Address(hostPart.append(address)).toString();
					})
					.orElse(null);
			String dns = Optional.ofNullable(ipv4Data.getDnsServer())
					.map(Address::toString)
					.orElse(null);
			// The subnet mask passes through Objects.toString with a null default, so a missing
			// mask becomes null and not the text "null".
			return Ipv4Settings.builder()
					.name(subnet.getName())
					.networkAddress(info.getNetworkAddress().toString())
					.address(ipv4)
					.prefix(ipv4Data.getPrefix())
					.gateway(gwIp)
					.dnsServer(dns)
					.subnetMask(Objects.toString(info.getMask(), null))
					.build();
		};
	}

	@Override
	public Optional<Ipv4Settings> findIpv4SettingsByMemberId(UUID deviceId) {
		return subnetLayer.findSubnetByMemberId(deviceId)
				.map(toIpv4Settings(deviceId));
	}

	@Override
	public Map<UUID, Ipv4Settings> getMemberToIpv4Settings() {
		// Maps.transformEntries returns a lazy view, so each lookup recomputes the settings from
		// the member's current subnet.
		return Maps.transformEntries(subnetLayer.getMemberMapping(), 
				(key, value) -> {
					return toIpv4Settings(key).apply(value);
				});
	}

    @Override
    public Map<UUID, Set<GatewaySettings>> getGatewaySettings() {
        // Gateway ids come from a Set, so toMap never sees a duplicate key; each gateway maps to
        // every settings entry it serves.
        Set<UUID> allGatewayIds = subnetLayer.findAllGatewayIds();
        return allGatewayIds
                .stream()
                .collect(Collectors.toMap(Functions.identity(), this::findGatewaySettingsByDeviceId));
    }
    
    @Override
    public Map<UUID, Set<Subnet>> findAllVlanAffectedConnections() {
    	// Only subnets with VLAN data and a non-null VLAN id count. Each edge of a subnet's
    	// partial topology is paired with that subnet, then grouped by edge, so an edge shared by
    	// two VLAN subnets maps to both.
    	return subnetLayer.findAll()
    		.stream()
    		.filter(subnet -> Objects.nonNull(subnet.getVlanData()))
    		.filter(subnet -> Objects.nonNull(subnet.getVlanData().getVlanId()))
    		.flatMap(subnet -> {
    			return getPartialTopology(subnet).getEdges()
    					.stream()
    					.map(edge -> Pair.of(edge, subnet));
    		})
    		.collect(Collectors.groupingBy(Pair::getKey,
    				Collectors.mapping(Pair::getValue, Collectors.toSet())));
    }
    
    @Override
    public Map<UUID, Set<Subnet>> findAllVlanAffectedDevices() {
    	return subnetLayer.findAll()
        		.stream()
        		.filter(subnet -> Objects.nonNull(subnet.getVlanData()))
        		.filter(subnet -> Objects.nonNull(subnet.getVlanData().getVlanId()))
        		.flatMap(v -> {
        			// Same grouping as for connections, but keyed by the nodes of each VLAN
        			// subnet's partial topology.
        			return getPartialTopology(v).getNodes()
        					.stream()
        					.map(node -> Pair.of(node, v));
        		})
        		.collect(Collectors.groupingBy(Pair::getKey, 
        				Collectors.mapping(Pair::getValue, Collectors.toSet())));
    }
    
    @Override
    public Set<Subnet> findSubnetForDevice(UUID id) {
    	return subnetLayer.findSuitableSubnetForDevice(id);
    }
    
    private PartialTopology getPartialTopology(Subnet subnet) {
    	if(subnet == null) {
    		return null;
    	}
    	// Copies the member ids into a mutable set, because the gateway id is added next; a null
    	// member map gives an empty start.
    	Set<UUID> ids = Sets.newHashSet(Optional.ofNullable(subnet.getMembers())
        			.map(Map::keySet)
        			.orElse(Collections.emptySet()));
    	Optional.ofNullable(subnet.getIpv4Data())
    			.map(IPv4Data::getGateway)
    			.map(Gateway::id)
    			.ifPresent(ids::add);
    	// a lone endpoint also pulls in its neighbouring devices
    	if(ids.size() == 1 && 
    		topo.findDeviceById(ids.iterator().next())
    			.map(Device::getDeviceType)
    			.stream()
    			.allMatch(t -> Objects.equals(t, DeviceType.ENDPOINT))) {
    			// This branch is also taken when the single id matches no known device, because
    			// allMatch over an empty stream is true. setRequested keeps only the original id,
    			// while the topology also holds the neighbours.
    			PartialTopology partialTopology = topo.getPartialTopology(Sets.union(ids, topo.neighborDeviceIdSetOf(ids.iterator().next())));
    			partialTopology.setRequested(ids);
    			return partialTopology;
    	} else {
    		// Two or more ids, none, or a lone non-endpoint device give the topology of exactly
    		// these ids.
    		return topo.getPartialTopology(ids);
    	}	
    }

    @Override
    public Optional<VlanMember> findVlanMemberByDeviceId(UUID deviceId) {
        // A member of a subnet without a VLAN id gets an empty result.
        return subnetLayer.findSubnetByMemberId(deviceId)
            .filter(subnet -> Objects.nonNull(subnet.getVlanData()) && Objects.nonNull(
                subnet.getVlanData().getVlanId()))
            .map(subnet -> VlanMember.builder()
                .subnetId(subnet.getId())
                .deviceId(deviceId)
                .name(subnet.getName())
                .vlanId(subnet.getVlanData().getVlanId())
                .build()
            );
    }
    
    @Override
    public Set<VlanPortMember> findVlanPortMemberByDeviceId(UUID deviceId) {
    	// Recomputes the VLAN mapping over all subnets on every call, then keeps only connections
    	// attached to this device.
    	Map<UUID, Set<Subnet>> mapping = findAllVlanAffectedConnections();
    	Map<UUID, Connection> connections = topo.findConnectionsByDeviceId(deviceId)
    			.stream()
    			.collect(Collectors.toMap(BaseId::getId, Functions.identity()));
    	Map<UUID, Set<Subnet>> affectedConnections = Maps.filterKeys(mapping, connections.keySet()::contains);
    	
    	return affectedConnections.entrySet()
    		.stream()
    		.flatMap(entry ->  entry.getValue()
    				.stream()
    				.map(subnet -> {
    					// The VLAN id cannot be null here, because findAllVlanAffectedConnections
    					// has already filtered such subnets out.
    					Integer vlanId = subnet.getVlanData().getVlanId();
    					Connection connection = connections.get(entry.getKey());
    					return new VlanPortMember(deviceId, subnet, connection, vlanId);
    				})
    		)
    		.collect(Collectors.toSet());
    }

    @Override
    public Optional<GatewaySettings> findGatewaySettingBySubnetId(UUID id) {
        // Empty when the id is unknown or the layer gives no gateway settings for the subnet.
        return subnetLayer.findById(id).flatMap(subnetLayer::getGatewaySettings);
    }

    @Override
    public Set<GatewaySettings> findGatewaySettingsByDeviceId(UUID deviceId) {
        // A device acting as gateway for several subnets gets one entry per subnet that has
        // settings.
        return subnetLayer.findAllSubnetsByGateway(deviceId).stream()
                .flatMap(subnet -> subnetLayer.getGatewaySettings(subnet).stream())
                .collect(Collectors.toSet());
    }

	@Override
	public Set<VlanSettings> findVlanDataByDeviceId(UUID deviceId) {
		// A device outside every VLAN subnet's topology gets an empty set.
		Map<UUID, Set<Subnet>> mapping = findAllVlanAffectedDevices();
		return Optional.ofNullable(mapping.get(deviceId))
				.stream()
				.flatMap(Set::stream)
				.filter(s -> Objects.nonNull(s.getVlanData()))
				.map(s -> new VlanSettings(s.getVlanData().getVlanId(), s.getName()))
				.collect(Collectors.toSet());
	}

	@Override
	public Collection<UUID> findAllGatewayIds() {
		return subnetLayer.findAllGatewayIds();
	}

	@Override
	public Set<UUID> findPossibleMembers(Subnet subnet) {
		return subnetLayer.findPossibleMembers(subnet);
	}

	@Override
	public Collection<UUID> findPossibleGateways(Subnet subnet) {
		return subnetLayer.findPossibleGateways(subnet);
	}

	@Override
	public Collection<Subnet> findAllSubnetsOfGateway(UUID id) {
		return subnetLayer.findAllSubnetsByGateway(id);
	}

	@Override
	public Set<Subnet> findPossibleSubnetByDeviceId(UUID deviceId) {
		// Calls findPossibleMembers once per subnet, so the cost grows with the number of subnets.
		return subnetLayer
				.findAll()
				.stream()
				.filter(s -> findPossibleMembers(s).contains(deviceId))
				.collect(Collectors.toSet());
	}

	@Override
	public Optional<Subnet> deleteGateway(UUID id) {
		// Empty when the subnet is unknown or has no IPv4 data; otherwise the gateway is cleared
		// in place before the update.
		return subnetLayer.findById(id)
				.flatMap(s -> {
					return Optional.ofNullable(s.getIpv4Data())
							.map(ipv4 -> {
								ipv4.setGateway(null);
								return subnetLayer.update(s, false);
							});
				});
	}

	@Override
	public Optional<Subnet> updateGateway(UUID id, Gateway gateway) {
		// No IPv4 data is created when it is absent, so such a subnet gets no gateway and the
		// result is empty.
		return subnetLayer.findById(id)
				.flatMap(s -> {
					return Optional.ofNullable(s.getIpv4Data())
							.map(ipv4 -> {
								ipv4.setGateway(gateway);
								return subnetLayer.update(s, false);
							});
				});
	}

	@Override
	public Set<Subnet> getOverlappingIPSubnets(Subnet subnet) {
		// The result is whatever set the layer computes for the given subnet.
		return subnetLayer.getOverlappingIPSubnets(subnet);
	}

	
}
