package com.brarilix.planner.services.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.data.topology.v0.Content;
import com.brarilix.data.topology.v0.Interface;
import com.brarilix.data.topology.v0.InterfaceProperties;
import com.brarilix.data.topology.v0.IpV4Address;
import com.brarilix.data.topology.v0.IpV6Address;
import com.brarilix.data.topology.v0.Link;
import com.brarilix.data.topology.v0.Meta;
import com.brarilix.data.topology.v0.Node;
import com.brarilix.data.topology.v0.TopologyImport;
import com.brarilix.planner.controllers.model.project.ProjectDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.controllers.model.topology.Ipv4Dto;
import com.brarilix.planner.controllers.model.topology.Ipv6Dto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.IpUtils;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetInfo;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.services.ProjectMgmtService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyImportService;
import com.brarilix.planner.services.TopologyService;

import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jgrapht.alg.util.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyImportServiceImpl implements TopologyImportService {

    @Autowired
    private ProjectMgmtService projectService;

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private SubnetService subnetService;

    @Autowired
    private CharacteristicsMgmtServiceImpl characteristicsMgmtService;

    @Autowired
    private TopologyMapper topologyMapper;

    @Autowired
    private SubnetMapper subnetMapper;

    private static final String DEFAULT_IPV4 = "0.0.0.0";

    /**
     * Imports the current topology.
     *
     * @param topologyImport topology import object
     */
    @Override
    public void importTopology(TopologyImport topologyImport) {
        // The import replaces the whole project: the project is reset first, so nothing from a
        // previous topology is merged with the imported one.
        ProjectDto project = projectService.resetProject();

        TopologyDto topologyDto = project.getTopology();
        Content topologyImportContent = topologyImport.getContent();

        // Devices are created and stored before connections are built. Connections are resolved
        // against the raw import nodes, not against these DTOs.
        topologyDto.getNodes().addAll(createDevices(topologyImportContent.getInventory().getNodes()));
        topologyDto.getEdges().addAll(createConnections(topologyImportContent.getTopology().getLinks(), topologyImportContent.getInventory().getNodes()));

        Collection<Group> groups = topologyService.getGroups();
        project.getTopology().setGroups(groups.stream().map((Group group) -> topologyMapper.toGroupDto(group)).collect(Collectors.toSet()));

        // This must run after the devices are added to the topology. Only devices that appear in
        // at least one link get a subnet.
        createSubnets(topologyDto.getNodes(), topologyImport);

        // Set default subnet layer
        SubnetLayer defaultSubnetLayer = subnetService.getDefaultSubnetLayer();
        project.setSubnetLayer(subnetMapper.mapSubnetLayerDto(defaultSubnetLayer, Maps.newHashMap()));

        addAdditionalInfo(project, topologyImport);

        projectService.setProject(project);
    }

    /**
     * Creates devices from nodes.
     *
     * @param nodes devices listed in the topology import
     * @return list of created devices
     */
    public List<DeviceDto> createDevices(List<Node> nodes) {

        // A null node list yields an empty result instead of failing.
        return (nodes == null ? Stream.<Node>empty() : nodes.stream()).map(node -> {

            DeviceDto deviceDto = topologyMapper.toDeviceDto(node);
            // Every imported node is typed as a switch, whatever the source describes.
            deviceDto.setType(DeviceType.SWITCH);

            // Only the first IPv4 address of a node is used; any further addresses are ignored.
            if (!node.getIpV4Addresses().isEmpty()) {
                IpV4Address ipv4Address = node.getIpV4Addresses().getFirst();
                deviceDto.setIpv4(new Ipv4Dto(ipv4Address.getIpv4Address(), ipv4Address.getIpv4Prefix(), ipv4Address.getIpv4Gateway()));
            }
            if (!node.getIpV6Addresses().isEmpty()) {
                IpV6Address ipV6Address = node.getIpV6Addresses().getFirst();
                Ipv6Dto ipv6Dto = new Ipv6Dto();
                ipv6Dto.setAddress(ipV6Address.getIpv6Address());
                ipv6Dto.setPrefix(ipV6Address.getIpv6Prefix());
                deviceDto.setIpv6(ipv6Dto);
            }
            // Validate length name device
            validateDeviceName(deviceDto);

            deviceDto.setDescription(getNodeDescription(node));

            // The device is stored before it joins a group, so the group only ever references
            // stored device ids.
            topologyService.createDevice(topologyMapper.toDevice(deviceDto));

            addDeviceToGroup(deviceDto);

            return deviceDto;
        }).toList();
    }

    /**
     * Creates connections from links.
     *
     * @param links device connections listed in the topology import
     * @param nodes devices listed in the topology import
     * @return list of created connections
     */
    public List<ConnectionDto> createConnections(List<Link> links, List<Node> nodes) {

        // A null link list yields an empty result. Links that are skipped return null and are
        // removed by the filter at the end.
        return (links == null ? Stream.<Link>empty() : links.stream()).map(link -> {
            ConnectionDto connectionDto = topologyMapper.toConnectionDto(link);

            Node sourceNode = getNodeById(link.getSourceNodeId(), nodes);
            Node targetNode = getNodeById(link.getTargetNodeId(), nodes);

            // A link that names a node id missing from the inventory is dropped without an error.
            if (sourceNode == null || targetNode == null) {
                return null;
            }

            // A pair that the topology service already reports as connected is skipped. The ids
            // form a set, so the link's direction does not matter, and a link whose source and
            // target node are the same gives one id, which counts as connected.
            if (topologyService.checkConnectivity(Sets.newHashSet(UUID.fromString(sourceNode.getId()), UUID.fromString(targetNode.getId())))) {
                return null;
            }

            Interface sourceInterface = getInterfaceById(sourceNode, link.getSourceInterfaceId());
            Interface targetInterface = getInterfaceById(targetNode, link.getTargetInterfaceId());

            // An interface id that is not found gives an empty PortInfo with no module or port.
            PortInfo sourcePortInfo = getPortInfoByInterface(sourceInterface);
            PortInfo targetPortInfo = getPortInfoByInterface(targetInterface);

            connectionDto.setSourcePort(sourcePortInfo);
            connectionDto.setTargetPort(targetPortInfo);
            Map<String, Object> props = new ConcurrentHashMap<>();
            if (sourceInterface != null) {
                Characteristic maxSpeed = Characteristic.LINK_SPEED;
                // The stored speed is the list of LINK_SPEED values whose id equals the computed
                // label, such as "10G". The list is empty when no value matches.
                props.put(maxSpeed.getKey(), characteristicsMgmtService.getValuesByCharacteristic(maxSpeed).stream().filter(valueDto -> valueDto.getId().equals(computeMaxSpeed(sourceInterface.getInterfaceProperties().getMaxSpeed()))).toList());
                // ConcurrentHashMap rejects null values, so the source interface must have a medium
                // set.
                props.put(Characteristic.LINK_MEDIUM.getKey(), sourceInterface.getInterfaceProperties().getMedium().value());
            }
            connectionDto.setProperties(props);
            // The stored connection gets a fresh random id.
            topologyService.createConnection(UUID.randomUUID(), UUID.fromString(sourceNode.getId()), UUID.fromString(targetNode.getId()), "", sourcePortInfo, targetPortInfo);

            return connectionDto;
        }).filter(Objects::nonNull).toList();
    }

    /**
     * Adds a device to a group if exists, creates a group otherwise.
     *
     * @param deviceDto newly created device
     */
    private void addDeviceToGroup(DeviceDto deviceDto) {
        String location = deviceDto.getSystem().getLocation();

        // Devices with no location or a blank one are grouped under "n/a".
        if (location == null || StringUtils.isBlank(location)) {
            location = "n/a";
        }

        Optional<Group> groupOptional = topologyService.findGroupByName(location);

        if (groupOptional.isEmpty()) {
            topologyService.createGroup(new Group(location, Set.of(deviceDto.getId())));
        } else {
            Group group = groupOptional.get();
            Collection<UUID> devices = group.getDevices();
            // Adding a device is idempotent: the group is only updated when the device id is new
            // to it.
            if (!devices.contains(deviceDto.getId())) {
                devices.add(deviceDto.getId());
                topologyService.updateGroup(group);
            }
        }
    }

    /**
     * Creates subnets based on list of device and connections.
     *
     * @param nodes  list of devices that were created in topology import
     * @param topologyImport topology import object
     */
    private void createSubnets(Set<DeviceDto> nodes, TopologyImport topologyImport) {

        List<Link> links = topologyImport.getContent().getTopology().getLinks();

        // This is a mutable copy, so subnets created while looping are visible to later devices.
        // Devices on the same network therefore share one subnet instead of creating duplicates.
        Collection<Subnet> subnets = new ArrayList<>(subnetService.findAll());
        nodes.stream().filter(node -> checkConnectivity(node, links)).forEach(node -> addDeviceToSubnet(node, subnets));
    }

    /**
     * Checks if device (node) is connected to any device (using list of links).
     *
     * @param node  device to check
     * @param links list of edges (connections)
     * @return boolean value indicating device (node) connectivity
     */
    private boolean checkConnectivity(DeviceDto node, List<Link> links) {
        // Link ends are compared with the device UUID as text, so link node ids must use the same
        // form that UUID.toString produces.
        return links.stream().anyMatch(link -> link.getTargetNodeId().equals(node.getId().toString()) || link.getSourceNodeId().equals(node.getId().toString()));
    }

    /**
     * Returns node description.
     *
     * @param node Node object
     * @return node description
     */
    private String getNodeDescription(Node node) {
        String mac = node.getMacAddresses().isEmpty() || node.getMacAddresses().get(0) == null ? "" : node.getMacAddresses().get(0).toString();
        String serialNumber = node.getSerialNumber() == null ? "" : node.getSerialNumber();
        String firmwareVersion = node.getFirmwareVersion() == null ? "" : node.getFirmwareVersion();

        return String.format("MAC: %s%nS/N: %s%nFW: %s%n%s", mac, serialNumber, firmwareVersion, getIpDescription(node));
    }

    /**
     * Validate name device node if too long - truncate to length 15
     *
     * @param deviceDto Device object
     */
    private void validateDeviceName(DeviceDto deviceDto) {
        if (deviceDto.getName() == null && deviceDto.getIpv4() != null) {
            deviceDto.setName(deviceDto.getIpv4().getAddress());
        }

        // Names longer than 15 characters are cut to their first 15. Null and blank names are left
        // unchanged.
        if (deviceDto.getName() != null && !deviceDto.getName().isBlank() && deviceDto.getName().length() > 15) {
            deviceDto.setName(deviceDto.getName().substring(0, 15));
        }
    }


    /**
     * Returns device IP (v4 or v6) description.
     *
     * @param node Node object
     * @return IP (v4 or v6) description
     */
    private String getIpDescription(Node node) {
        String ipAddr = "";
        int prefix = 0;
        if (!node.getIpV4Addresses().isEmpty()) {
            Pair<String, Integer> ipv4Pair = buildIpv4Description(node);
            ipAddr = ipv4Pair.getFirst();
            prefix = ipv4Pair.getSecond();
        } else if (!node.getIpV6Addresses().isEmpty()) {
            Pair<String, Integer> ipv6Pair = buildIpv6Description(node);
            ipAddr = ipv6Pair.getFirst();
            prefix = ipv6Pair.getSecond();
        }

        // A node with no addresses gives "IP/prefix: /0".
        return String.format("IP/prefix: %s/%s", ipAddr, prefix);
    }

    /**
     * Returns pair - IPv4 description on ip addr and prefix from IpV4 address list.
     *
     * @param node Node object
     * @return pair IP/prefix
     */
    private Pair<String, Integer> buildIpv4Description(Node node) {
        String ipAddr = "";
        int prefix = 0;
        IpV4Address ipV4Address = node.getIpV4Addresses().get(0);
        if (ipV4Address.getIpv4Address().equals(DEFAULT_IPV4)) {
            if (!node.getIpV6Addresses().isEmpty() && node.getIpV6Addresses().get(0).getIpv6Address() != null) {
                ipAddr = node.getIpV6Addresses().get(0).getIpv6Address();
                prefix = node.getIpV6Addresses().get(0).getIpv6Prefix() == null ? 0 : node.getIpV6Addresses().get(0).getIpv6Prefix();
            } else {
                ipAddr = "0.0.0.0";
                prefix = ipV4Address.getIpv4Prefix() == null ? prefix : ipV4Address.getIpv4Prefix();
            }
        } else {
            ipAddr = ipV4Address.getIpv4Address();
            prefix = ipV4Address.getIpv4Prefix() == null ? prefix : ipV4Address.getIpv4Prefix();
        }
        return new Pair(ipAddr, prefix);
    }

    /**
     * Returns pair - IPv6 description on ip addr and prefix from IpV6 address list.
     *
     * @param node Node object
     * @return pair IP/prefix
     */
    private Pair<String, Integer> buildIpv6Description(Node node) {
        IpV6Address ipV6Address = node.getIpV6Addresses().get(0);

        return new Pair(ipV6Address.getIpv6Address(), ipV6Address.getIpv6Prefix() == null ? 0 : ipV6Address.getIpv6Prefix());
    }

    /**
     * Adds device to its subnet if exists, creates the subnet otherwise.
     *
     * @param device     newly created device
     * @param subnetList list of subnets
     */
    private void addDeviceToSubnet(DeviceDto device, Collection<Subnet> subnetList) {
        Ipv4Dto deviceIpv4 = device.getIpv4();

        if (deviceIpv4 != null && !Objects.equals(deviceIpv4.getAddress(), DEFAULT_IPV4)) {

            // A missing prefix is treated as 0.
            int prefix = deviceIpv4.getPrefix() == null ? 0 : deviceIpv4.getPrefix().intValue();

            SubnetInfo subnetInfo = IpUtils.getSubnetInfo(IpUtils.toIpAddress(deviceIpv4.getAddress()), prefix);
            String subnetName = String.format("%s/%s", subnetInfo.getNetworkAddress(), prefix);

            Subnet subnet = getSubnetByName(subnetName, subnetList);

            if (subnet == null) {
                subnet = new Subnet(subnetName);

                // Update IPv4 subnet data
                IPv4Data iPv4Data = IPv4Data.builder()
                        .ipAddress(subnetInfo.getNetworkAddress())
                        .prefix(prefix)
                        .info(subnetInfo)
                        .build();

                subnet.setIpv4Data(iPv4Data);

                Map<UUID, IPv4AddressSection> members = Maps.newHashMap();

                // Add device to members list
                members.put(device.getId(), IpUtils.toHostSection(deviceIpv4.getAddress()).getHostSection(prefix));

                // The subnet is added to the shared list before it is persisted, so later devices
                // in the same pass find it by name.
                subnetList.add(subnet);

                // The subnet must be created before its members are set, because members are
                // written by subnet id.
                subnetService.create(subnet);
                subnetService.updateMembers(subnet.getId(), members);
            } else {
                updateSubnet(subnet, device);
            }
        }
    }

    /**
     * Updates subnet - adds new device subnet members.
     *
     * @param subnet subnet object
     * @param device newly created device
     */
    private void updateSubnet(Subnet subnet, DeviceDto device) {
        Ipv4Dto deviceIpv4 = device.getIpv4();
        int prefix = deviceIpv4.getPrefix() == null ? 0 : deviceIpv4.getPrefix().intValue();

        Map<UUID, IPv4AddressSection> members = Maps.newHashMap(subnet.getMembers());

        // Add new device to list of members
        if (!members.containsKey(device.getId())) {
            IPv4AddressSection hostSection = IpUtils.toHostSection(deviceIpv4.getAddress()).getHostSection(prefix);
            members.put(device.getId(), hostSection);

            // Members are only patched when the device is not already a member.
            subnetService.patchMembers(subnet.getId(), members);
        }
    }

    /**
     * Adds additional info to Project.
     *
     * @param projectDto     Project instance to wich add the additional info
     * @param topologyImport topology import object
     */
    private void addAdditionalInfo(ProjectDto projectDto, TopologyImport topologyImport) {
        Meta metaData = topologyImport.getMeta();

        String label = metaData.getLabel();
        Date exportedAt = metaData.getExportedAt();
        String exportedFrom = metaData.getExportedFrom();
        String exportedBy = metaData.getExportedBy();

        // ConcurrentHashMap rejects null values, so every Meta field used here must be non-null or
        // the put throws.
        Map<String, Object> props = new ConcurrentHashMap<>();
        props.put("label", label);
        props.put("exportedAt", exportedAt);
        props.put("exportedFrom", exportedFrom);
        props.put("exportedBy", exportedBy);

        projectDto.setProperties(props);
    }

    /**
     * Finds out the link speed from "Max. speed" attribute.
     *
     * @param maxSpeed Max. speed
     * @return link speed
     */
    private String computeMaxSpeed(Double maxSpeed) {
        StringBuilder sb = new StringBuilder();

        String unit = "M";

        // Speeds above 1024 are shown in G, divided by 1024 and truncated. For example, 10240
        // gives "10G", 2500 gives "2G", 1024 gives "1024M" and 1000 gives "1000M". A null speed
        // fails on unboxing.
        if (maxSpeed > 1024) {
            unit = "G";
            maxSpeed = maxSpeed / 1024;
        }

        return sb.append(maxSpeed.intValue()).append(unit).toString();
    }

    /**
     * Extracts port info (module and port number) from interface object.
     *
     * @param nodeInterface interface object
     * @return PortInfo object
     */
    private PortInfo getPortInfoByInterface(Interface nodeInterface) {
        PortInfo portInfo = new PortInfo();
        if (nodeInterface != null) {
            InterfaceProperties interfaceProperties = nodeInterface.getInterfaceProperties();

            portInfo.setModule(interfaceProperties.getModule());
            portInfo.setPortNumber(interfaceProperties.getPortNumber());
        }

        return portInfo;
    }

    /**
     * Finds node in list of nodes by given id.
     *
     * @param nodeId id of the node to find
     * @param nodes  list of nodes
     * @return node or null if not found
     */
    private Node getNodeById(String nodeId, List<Node> nodes) {
        // If several nodes share an id, the first one wins.
        Optional<Node> nodeOptional = nodes.stream().filter(node -> node.getId().equals(nodeId)).findFirst();

        return nodeOptional.orElse(null);
    }

    /**
     * Finds interface in list of interfaces of the given node.
     *
     * @param node        node object
     * @param interfaceId id of the interface to find
     * @return interface or null if not found
     */
    private Interface getInterfaceById(Node node, String interfaceId) {
        Optional<Interface> interfaceOptional = node.getInterfaces().stream().filter(nodeInterface -> nodeInterface.getId().equals(interfaceId)).findFirst();

        return interfaceOptional.orElse(null);
    }

    /**
     * Finds subnet in list of subnets by given name.
     *
     * @param subnetName name of the subnet to find
     * @param subnetList list of subnets
     * @return subnet or null if not found
     */
    private Subnet getSubnetByName(String subnetName, Collection<Subnet> subnetList) {
        Optional<Subnet> subnetOptional = subnetList.stream().filter(subnet -> subnet.getName().equals(subnetName)).findFirst();

        return subnetOptional.orElse(null);
    }
}
