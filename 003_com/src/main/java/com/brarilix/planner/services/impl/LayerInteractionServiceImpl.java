/*
 * Coordinates changes to the network topology (devices, connections, location groups) with the
 * layers that refer to it: VLANs, subnets and redundancy rings. Each mutating method gathers
 * Validation entries before it writes anything. These come from topology connectivity checks on
 * every VLAN, subnet and ring, from product rules in the validation service, or both. If any entry
 * is found, the method throws one ConstraintViolation. Connection ports are resolved by
 * determinePortPair, which takes the lowest-numbered free port, tries fiber before copper, and
 * refreshes port types from product specs. setConnectionProperties then derives link medium and
 * speed into the connection's property map.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.redundancy.RingDto;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.controllers.model.vlan.VlanDto;
import com.brarilix.planner.controllers.model.vlan.VlanMapper;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;
import com.brarilix.planner.model.base.redundancy.MRPRing;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.Interface;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.services.ImageService;
import com.brarilix.planner.services.LayerInteractionService;
import com.brarilix.planner.services.ProductService;
import com.brarilix.planner.services.ProductValidationService;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.services.VlanService;
import com.brarilix.planner.template.cli.CliTemplateService;
import com.brarilix.planner.template.cli.TemplateStackService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Simple to delegate some piece of work to subservice. Currently it is handling cross layer queries and modifications
 */
@Service
public class LayerInteractionServiceImpl implements LayerInteractionService {

  private final TopologyService topoService;
  private final SubnetService subnetService;
  private final VlanService vlanService;
  private final RedundancyService redundancyService;
  private final SubnetMapper subnetMapper;
  private final VlanMapper vlanMapper;
  private final TopologyMapper topologyMapper;
  private final RedundancyMapper redundancyMapper;
  private final TemplateStackService templateStackService;
  private final CliTemplateService cliTemplateService;
  private final ImageService imageService;
  private final ProductValidationService validationService;

  private final ProductService productService;

  /**
   * Keys passed to Validation.create to tag which layer (subnet, VLAN or ring) would lose
   * connectivity; the delete and connection-update paths share them.
   */
  private static final String SUBNET_CONNECTIVITY = "subnet.members.connectivity";
  private static final String VLAN_CONNECTIVITY = "vlan.members.connectivity";
  private static final String RING_CONNECTIVITY = "rings.members.connectivity";

  /**
   * Error key used by the ConstraintViolation raised when a topology change would break a VLAN,
   * subnet or ring, or when a new or updated connection fails product checks.
   */
  private static final String TOPOLOGY_UPDATE_FAILED = "topology.update.failed";

  private static final String TOPOLOGY_UPDATE_FAILED_MSG = "Validation for modification failed";

  /**
   * Constructor injection by Spring; all thirteen collaborators are kept in final fields and the
   * class holds no other state.
   */
  @Autowired
  public LayerInteractionServiceImpl(TopologyMapper topologyMapper,
      TopologyService topoService,
      SubnetService subnetService,
      VlanService vlanService,
      RedundancyService redundancyService,
      ProductService productService,
      SubnetMapper subnetMapper,
      VlanMapper vlanMapper,
      RedundancyMapper redundancyMapper,
      TemplateStackService templateStackService,
      CliTemplateService cliTemplateService,
      ImageService imageService,
      ProductValidationService validationService) {
    this.topologyMapper = topologyMapper;
    this.topoService = topoService;
    this.subnetService = subnetService;
    this.vlanService = vlanService;
    this.redundancyService = redundancyService;
    this.productService = productService;
    this.subnetMapper = subnetMapper;
    this.vlanMapper = vlanMapper;
    this.redundancyMapper = redundancyMapper;
    this.templateStackService = templateStackService;
    this.cliTemplateService = cliTemplateService;
    this.imageService = imageService;
    this.validationService = validationService;
  }

  @Override
  public void deleteDevices(Set<UUID> ids) {
    List<Validation> validation = Lists.newLinkedList();

    // From how checkConnectivity is called across this class, its first argument is the set of
    // removed connections and its second the set of removed devices. Here only devices are
    // removed, so a VLAN is affected when its members would no longer reach each other without
    // them.
    Set<VlanDto> affectedVlans =
        vlanService.findAllVlans().stream()
            .filter(v -> Objects.nonNull(v.getMembers()))
            .filter(v -> !topoService.checkConnectivity(Collections.emptySet(), Sets.newHashSet(ids), v.getMembers()))
            .map(v -> vlanMapper.toVlanDto(v))
            .collect(Collectors.toSet());

    if (!affectedVlans.isEmpty()) {
      validation.add(Validation.create(affectedVlans, VLAN_CONNECTIVITY));
    }

    Set<SubnetDto> affectedSubnets =
        subnetService.findAll().stream()
            .filter(s -> Objects.nonNull(s.getMembers()))
            .filter(s -> {
              Set<UUID> verify = relatedDevices(s);
              boolean isConnected =
                  topoService.checkConnectivity(Collections.emptySet(), Sets.newHashSet(ids), verify);
              // A subnet is affected when its members plus gateway lose connectivity, or when a
              // deleted device is itself a member or the gateway. Example: members {A, B}, gateway
              // G, deleting B gives the intersection {B}, so the subnet is flagged even if A and G
              // stay connected.
              return !isConnected || !Sets.intersection(ids, verify).isEmpty();
            })
            .map(s -> subnetMapper.toSubnetDto(s, Collections.emptyMap()))
            .collect(Collectors.toSet());

    if (!affectedSubnets.isEmpty()) {
      validation.add(Validation.create(affectedSubnets, SUBNET_CONNECTIVITY));
    }

    // MRP rings use the ring-specific connectivity check. Sub rings, below, need no such check:
    // listing any deleted device as a member is enough to flag them.
    Set<RingDto> affectedRings = redundancyService.findAllRings().stream()
        .filter(MRPRing.class::isInstance)
        .filter(r -> !topoService.checkRingConnectivity(Collections.emptySet(), Sets.newHashSet(ids), r.getMembers()))
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet());

    affectedRings.addAll(redundancyService.findAllRings().stream()
        .filter(SubRing.class::isInstance)
        .map(SubRing.class::cast)
        .filter(r -> r.getMembers().stream().anyMatch(ids::contains))
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet()));

    if (!affectedRings.isEmpty()) {
      validation.add(Validation.create(affectedRings, RING_CONNECTIVITY));
    }

    // All three layers are checked before raising, so one ConstraintViolation reports every
    // affected VLAN, subnet and ring together, and nothing has been deleted yet.
    if (!CollectionUtils.isEmpty(validation)) {
      throw new ConstraintViolation(ids, "", validation, TOPOLOGY_UPDATE_FAILED, TOPOLOGY_UPDATE_FAILED_MSG);
    }

    // Image ids are read through topoService while the devices still exist. Unknown ids, and
    // devices whose image id is null, yield empty Optionals and are skipped.
    Set<UUID> imageIds = ids.stream()
        .map(topoService::findDeviceById)
        .map(d -> d.map(Device::getImageId))
        .flatMap(Optional::stream)
        .collect(Collectors.toSet());
    // Memberships in subnets, VLANs and rings, template-stack entries and custom CLIs are removed
    // before the devices themselves. Images are deleted last, after the devices are gone.
    subnetService.deleteMembers(ids);
    vlanService.deleteMembers(ids);
    redundancyService.deleteMembers(ids);
    templateStackService.deleteDevicesOfTemplateStack(ids);
    cliTemplateService.deleteCustomClis(ids);
    topoService.deleteDevices(ids);
    imageService.deleteByIds(imageIds);
  }

  @Override
  public void deleteConnections(Set<UUID> ids) {
    List<Validation> validation = Lists.newLinkedList();

    // Only connections are removed here, so the removed-device set is empty. A VLAN is affected
    // when dropping these connections splits its members.
    Set<VlanDto> affectedVlans = vlanService.findAllVlans().stream()
        .filter(v -> !topoService.checkConnectivity(Sets.newHashSet(ids), Collections.emptySet(), v.getMembers()))
        .map(vlanMapper::toVlanDto)
        .collect(Collectors.toSet());

    if (!affectedVlans.isEmpty()) {
      validation.add(Validation.create(affectedVlans, VLAN_CONNECTIVITY));
    }

    Set<SubnetDto> affectedSubnets =
        subnetService.findAll().stream()
            .filter(s -> Objects.nonNull(s.getMembers()))
            .filter(s -> {
              // Builds the same member-plus-gateway set that relatedDevices returns, so the
              // gateway must stay reachable as well.
              Set<UUID> verify = Sets.newHashSet(s.getMembers().keySet());
              Optional.ofNullable(s.getIpv4Data())
                  .map(IPv4Data::getGateway)
                  .map(IPv4Data.Gateway::id)
                  .ifPresent(verify::add);
              boolean isConnected = topoService.checkConnectivity(ids, Collections.emptySet(), verify);
              return !isConnected || !Sets.intersection(ids, verify).isEmpty();
            })
            .map(s -> subnetMapper.toSubnetDto(s, Collections.emptyMap()))
            .collect(Collectors.toSet());

    if (!affectedSubnets.isEmpty()) {
      validation.add(Validation.create(affectedSubnets, SUBNET_CONNECTIVITY));
    }

    // MRP rings must stay connected without the deleted connections. Sub rings, checked next, are
    // flagged as soon as they list any deleted connection id.
    Set<RingDto> affectedMRPRings = redundancyService.findAllRings().stream()
        .filter(MRPRing.class::isInstance)
        .filter(r -> !topoService.checkRingConnectivity(Sets.newHashSet(ids), Collections.emptySet(), r.getMembers()))
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet());

    if (!affectedMRPRings.isEmpty()) {
      validation.add(Validation.create(affectedMRPRings, RING_CONNECTIVITY));
    }

    Set<RingDto> affectedSubRings = redundancyService.findAllRings().stream()
        .filter(SubRing.class::isInstance)
        .filter(sr -> sr.getConnections().stream().anyMatch(ids::contains))
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet());

    if (!affectedSubRings.isEmpty()) {
      validation.add(Validation.create(affectedSubRings, RING_CONNECTIVITY));
    }

    if (!CollectionUtils.isEmpty(validation)) {
      throw new ConstraintViolation(ids, "", validation, TOPOLOGY_UPDATE_FAILED, TOPOLOGY_UPDATE_FAILED_MSG);
    }

    // Only the connections are deleted; VLAN, subnet and ring memberships are left as they are.
    topoService.deleteConnections(ids);
  }

  @Override
  public Connection updateConnection(UUID id, UUID src, UUID dest) {
    // Convenience overload. The name is null, each end takes the next available port of its
    // device, and the property map starts empty, so link medium and speed are all derived by
    // setConnectionProperties.
    return updateConnection(id, src, dest, null, topoService.findNextAvailablePort(src),
        topoService.findNextAvailablePort(dest), Maps.newHashMap());
  }

  @Override
  public void deletePartialTopology(Set<UUID> nodes, Set<UUID> edges) {
    List<Validation> validation = Lists.newLinkedList();

    // Nodes and edges are removed in one step, so each layer is checked against the combined
    // removal rather than against either set alone.
    Set<VlanDto> affectedVlan = vlanService.findAllVlans().stream()
        .filter(v -> !topoService.checkConnectivity(Sets.newHashSet(edges), Sets.newHashSet(nodes), v.getMembers()))
        .map(v -> vlanMapper.toVlanDto(v))
        .collect(Collectors.toSet());
    if (!affectedVlan.isEmpty()) {
      validation.add(Validation.create(affectedVlan, VLAN_CONNECTIVITY));
    }

    Set<SubnetDto> affectedSubnets = subnetService.findAll().stream()
        .filter(s -> Objects.nonNull(s.getMembers()))
        .filter(s -> {
          Set<UUID> verify = relatedDevices(s);
          boolean isConnected = topoService.checkConnectivity(Sets.newHashSet(edges), Sets.newHashSet(nodes), verify);
          return !isConnected || !Sets.intersection(nodes, verify).isEmpty();
        })
        .map(s -> subnetMapper.toSubnetDto(s, Collections.emptyMap()))
        .collect(Collectors.toSet());

    if (!affectedSubnets.isEmpty()) {
      validation.add(Validation.create(affectedSubnets, SUBNET_CONNECTIVITY));
    }

    // Unlike deleteDevices, this pass runs every ring, MRP or sub ring, through
    // checkRingConnectivity.
    Set<RingDto> affectedRings = redundancyService.findAllRings().stream()
        .filter(r -> !topoService.checkRingConnectivity(Sets.newHashSet(edges), Sets.newHashSet(nodes), r.getMembers()))
        .map(r -> redundancyMapper.toRingDto(r))
        .collect(Collectors.toSet());

    // A sub ring is also flagged when one of its managers is among the deleted nodes, whatever the
    // connectivity result.
    affectedRings.addAll(redundancyService.findAllRings().stream()
        .filter(SubRing.class::isInstance)
        .map(SubRing.class::cast)
        .filter(r -> r.getManagers().stream().anyMatch(nodes::contains))
        .map(r -> redundancyMapper.toRingDto(r))
        .collect(Collectors.toSet()));

    if (!affectedRings.isEmpty()) {
      validation.add(Validation.create(affectedRings, RING_CONNECTIVITY));
    }

    if (!CollectionUtils.isEmpty(validation)) {
      // The violation lists both node and edge ids, since either kind can be the cause.
      throw new ConstraintViolation(Sets.union(nodes, edges), "", validation, TOPOLOGY_UPDATE_FAILED,
          TOPOLOGY_UPDATE_FAILED_MSG);
    }

    // Image ids are collected before the devices are deleted, in the same way as in deleteDevices.
    Set<UUID> imageIds = nodes.stream()
        .map(topoService::findDeviceById)
        .map(d -> d.map(Device::getImageId))
        .flatMap(Optional::stream)
        .collect(Collectors.toSet());

    // Layer memberships, template-stack entries and custom CLIs of the nodes go first. Devices are
    // deleted before the edges, and images last.
    vlanService.deleteMembers(nodes);
    subnetService.deleteMembers(nodes);
    redundancyService.deleteMembers(nodes);
    templateStackService.deleteDevicesOfTemplateStack(nodes);
    cliTemplateService.deleteCustomClis(nodes);
    topoService.deleteDevices(nodes);
    topoService.deleteConnections(edges);
    imageService.deleteByIds(imageIds);
  }

  @Override
  public Collection<Connection> updatePorts(UUID id, Collection<ConnectionDto> connections) {

    // toConnection loads each stored connection and rebinds its ends and name. An unknown
    // connection or device id throws IllegalStateException before any validation runs.
    List<Connection> connectionList = connections.stream()
        .map(c -> toConnection(c.getId(), c.getSource(), c.getTarget(), c.getName(), c.getSourcePort(),
            c.getTargetPort()))
        .toList();

    List<Validation> validations = new ArrayList<>();

    // First pass, validation only. Port types are refreshed from product specs, and link
    // properties are derived into a map that is not saved here, so checkConnection sees the values
    // that would be stored. The whole batch is validated before anything is written.
    connectionList.forEach(con -> {
      Pair<PortInfo, PortInfo> portInfoPair =
          determinePortPair(con.getSourceDevice(), con.getSourcePort(), con.getDestinationDevice(), con.getTargetPort());
      con.setSourcePort(portInfoPair.getLeft());
      con.setTargetPort(portInfoPair.getRight());
      Map<String, Object> props = topoService.findPropertiesByObjectId(con.getId());
      setConnectionProperties(props, con, con.getSourceDevice(), con.getDestinationDevice());
      validations.addAll(validationService.checkConnection(con, props));
    });

    // Any failing connection aborts the batch; no properties or ports have been saved at this
    // point.
    if (!CollectionUtils.isEmpty(validations)) {
      throw new ConstraintViolation(validations, "ports.update.failed", "Could not update device ports");
    }

    connectionList.forEach(c -> {
      // The connections carry the ports determinePortPair refreshed in the first pass; properties
      // are derived from them and saved before the batch update.
      Map<String, Object> props = topoService.findPropertiesByObjectId(c.getId());
      setConnectionProperties(props, c, c.getSourceDevice(), c.getDestinationDevice());
      topoService.saveProperties(c.getId(), props);
    });

    // Connections are saved through the topology service in one call, after their properties.
    return topoService.updatePorts(id, connectionList);

  }

  @Override
  public Group updateGroup(Group group) {
    // Location rules come entirely from the validation service. The group is passed to topoService
    // only when the list is empty.
    List<Validation> validations = validationService.checkLocationGroup(group);
    if (!CollectionUtils.isEmpty(validations)) {
      throw new ConstraintViolation(validations,
          "location.update.failed", "Could not update location");
    }
    return topoService.updateGroup(group);
  }

  @Override
  public Group createGroup(Group group) {
    List<Validation> validations = validationService.checkLocationGroup(group);

    if (!CollectionUtils.isEmpty(validations)) {
      throw new ConstraintViolation(validations,
          "location.create.failed", "Could not create location");
    }
    return topoService.createGroup(group);
  }

  @Override
  public Device createDevice(Device newDevice, String location) {
    // When findGroupByName finds no group for the location, no location check runs and the device
    // is created unchecked.
    List<Validation> validations = topoService.findGroupByName(location)
        .map(g -> validationService.checkLocationGroup(newDevice, g))
        .orElse(Collections.emptyList());

    if (!CollectionUtils.isEmpty(validations)) {
      throw new ConstraintViolation(validations, "device.create.failed", "Could not create device");
    }

    return topoService.createDevice(newDevice, location);
  }

  @Override
  public Device updateDevice(Device newDevice, String location) {

    // All problems (location, port count, every attached connection) are collected into one list,
    // so a single ConstraintViolation reports them all.
    List<Validation> allValidations = Lists.newLinkedList();

    List<Validation> locationValidations = topoService.findGroupByName(location)
        .map(g -> validationService.checkLocationGroup(newDevice, g))
        .orElse(Collections.emptyList());

    if (!locationValidations.isEmpty()) {
      allValidations.addAll(locationValidations);
    }

    // Port count is checked only when no location is given. The product comes from the device's
    // product code.
    if (Objects.isNull(location)) {
      List<Validation> portCountValidation = validationService.checkPortCount(
          productService.getProductInfo(newDevice.getProductCode()),
          newDevice,
          null,
          null);

      if (!portCountValidation.isEmpty()) {
        allValidations.addAll(portCountValidation);
      }
    }

    // The device's stored connections are passed through topologyMapper.clone before the loop
    // below rebinds their ends and ports.
    Set<Connection> cons = topoService.findConnectionsByDeviceId(newDevice.getId())
        .stream()
        .map(topologyMapper::clone)
        .collect(Collectors.toSet());

    Optional<Product>
        oProduct = Optional.ofNullable(newDevice.getProductCode()).map(productService::getProductInfo);

    cons.forEach(c -> {

          Map<String, Object>
              props = topoService.findPropertiesByObjectId(c.getId());

          // Device equality decides which end of the connection is the updated device. The other
          // end is kept, and link properties are derived with newDevice in place.
          if (Objects.equals(newDevice, c.getSourceDevice())) {
            Interface sourceInterface = topologyMapper.clone(c.getSource());
            sourceInterface.setNode(newDevice);
            c.setSource(sourceInterface);
            setConnectionProperties(props, c, newDevice, c.getDestinationDevice());
          } else {
            Interface destinationInterface = topologyMapper.clone(c.getDestination());
            destinationInterface.setNode(newDevice);
            c.setDestination(destinationInterface);
            setConnectionProperties(props, c, c.getSourceDevice(), newDevice);
          }

          // Port info is refreshed only when the device has a product code whose product info
          // resolves, and only for the port on the updated device's side.
          Optional<PortInfo> portInfo = oProduct.flatMap(p -> c.getPortInfo(newDevice.getId()));

          //For parts of the FE that don't know the port type update the port info
          portInfo.ifPresent(i -> {
            PortInfo info = topologyMapper.clone(i);
            oProduct.flatMap(p -> validationService.getPortSpec(info.getIdentifier(), p))
                .ifPresent(spec -> {
                  // A port type already set is kept. Only a missing type is filled from the
                  // product's spec for that port identifier.
                  if (info.getPortType() == null) {
                    info.setPortType(spec.getType());
                  }
                });

            // The end is matched by device id here, whereas the equals check above compares whole
            // devices.
            if (c.getSourceDevice().getId().equals(newDevice.getId())) {
              c.setSourcePort(info);
            } else {
              c.setTargetPort(info);
            }
          });

          // Each connection is validated against its stored properties plus the derived ones, but
          // those properties are not saved unless every check passes.
          allValidations.addAll(validationService.checkConnection(c, props));
        }
    );

    if (!CollectionUtils.isEmpty(allValidations)) {
      throw new ConstraintViolation(allValidations, "device.update.failed", "Could not update device");
    }

    // The device is saved before its connections are updated, and saved again at the end to
    // produce the returned value.
    topoService.updateDevice(newDevice, location);
    cons.forEach(c -> {
      topoService.updateConnection(c);
      // Properties are re-read after the connection update and re-derived. putIfAbsent keeps any
      // stored medium or speed and only fills in missing keys.
      Map<String, Object> propertiesByObjectId = topoService.findPropertiesByObjectId(c.getId());

      if (Objects.equals(newDevice, c.getSourceDevice())) {
        setConnectionProperties(propertiesByObjectId, c, newDevice, c.getDestinationDevice());
      } else {
        setConnectionProperties(propertiesByObjectId, c, c.getSourceDevice(), newDevice);
      }

      topoService.saveProperties(c.getId(), propertiesByObjectId);
    });
    return topoService.updateDevice(newDevice, location);
  }

  /**
   * Rebinds a stored connection to the given devices; each interface is built from the device's
   * network and the device. A missing connection, source or destination throws
   * IllegalStateException. A null port is replaced by the next available port on that device.
   */
  private Connection toConnection(UUID id, UUID src, UUID dest, String name, PortInfo sourcePort,
      PortInfo targetPort) {
    Connection con = topoService.findConnectionById(id)
        .orElseThrow(() -> new IllegalStateException("No such connection"));

    Interface srcInterface = topoService.findDeviceById(src)
        .map(d -> new Interface(d.getNetwork(), d))
        .orElseThrow(() -> new IllegalStateException("No such source device"));

    Interface destInterface = topoService.findDeviceById(dest)
        .map(d -> new Interface(d.getNetwork(), d))
        .orElseThrow(() -> new IllegalStateException("No such destination device"));

    con.setSource(srcInterface);
    con.setDestination(destInterface);
    con.setName(name);
    con.setSourcePort(sourcePort == null ? topoService.findNextAvailablePort(src) : sourcePort);
    con.setTargetPort(targetPort == null ? topoService.findNextAvailablePort(dest) : targetPort);

    return con;
  }

  @Override
  public Connection updateConnection(UUID id, UUID sourceNode, UUID targetNode, String name, PortInfo sourcePort,
      PortInfo targetPort, Map<String, Object> conProps) {

    // Ports are resolved first, so buildConnection receives filled-in ports.
    // setConnectionProperties then writes derived medium and speed into the caller's conProps map.
    Pair<PortInfo, PortInfo> portInfoPair = determinePortPair(sourceNode, sourcePort, targetNode, targetPort);
    Connection connection =
        topoService.buildConnection(id, sourceNode, targetNode, name, portInfoPair.getLeft(), portInfoPair.getRight());

    setConnectionProperties(conProps, connection, connection.getSourceDevice(), connection.getDestinationDevice());
    return updateConnection(connection, conProps);
  }

  private Pair<PortInfo, PortInfo> determinePortPair(UUID sourceNode, PortInfo sourcePort, UUID targetNode,
      PortInfo targetPort) {
    // Unknown device ids become null devices and are passed on to the Device overload as they are.
    Device source = topoService.findDeviceById(sourceNode).orElse(null);
    Device target = topoService.findDeviceById(targetNode).orElse(null);
    return determinePortPair(source, sourcePort, target, targetPort);
  }

  /**
   * There are four cases. With neither port given, fiber is tried first, and if either side has no
   * free fiber port the whole pair is taken on copper. Example: source has free fiber port 3,
   * target only copper; the fiber pair (3, null) is replaced by the copper pair, so the source
   * moves to copper too. With one port given, the other side is chosen by that port's supported
   * media, and the given port is kept. With both given, neither is searched.
   */
  private Pair<PortInfo, PortInfo> determinePortPair(Device sourceNode, PortInfo sourcePort, Device targetNode,
      PortInfo targetPort) {
    PortInfo tmpSourcePort = sourcePort;
    PortInfo tmpTargetPort = targetPort;

    if (tmpSourcePort == null && tmpTargetPort == null) {
      Pair<PortInfo, PortInfo> portPair = getPortPair(sourceNode, targetNode, PortMedium.FIBER);
      if (portPair.apply(
          (left, right) -> left == null || right == null)) { //If null pair on fiber, need to find on copper
        portPair = getPortPair(sourceNode, targetNode, PortMedium.COPPER);
      }

      tmpSourcePort = portPair.getLeft();
      tmpTargetPort = portPair.getRight();
    } else if (tmpTargetPort == null) {
      //only source is provided
      Set<PortMedium> portMedia =
          Optional.of(tmpSourcePort).map(PortInfo::getPortType).map(PortType::getSupportMedium)
              .orElse(Collections.emptySet());

      // getPortInfoByMedium picks ports for both ends, but only the target side is used; the given
      // source port stays.
      Pair<PortInfo, PortInfo> portPair = getPortInfoByMedium(sourceNode, targetNode, portMedia);
      tmpTargetPort = portPair.getRight();
    } else if (tmpSourcePort == null) {
      //only target is provided
      Set<PortMedium> portMedia =
          Optional.of(tmpTargetPort).map(PortInfo::getPortType).map(PortType::getSupportMedium)
              .orElse(Collections.emptySet());

      Pair<PortInfo, PortInfo> portPair =
          getPortInfoByMedium(sourceNode, targetNode, portMedia);
      tmpSourcePort = portPair.getLeft();
    }

    //Refresh the port info, in case port type was not provided from FE
    tmpSourcePort = refreshPortInfo(tmpSourcePort, sourceNode);
    tmpTargetPort = refreshPortInfo(tmpTargetPort, targetNode);

    return Pair.of(tmpSourcePort, tmpTargetPort);
  }

  private Pair<PortInfo, PortInfo> getPortInfoByMedium(Device sourceNode, Device targetNode,
      Set<PortMedium> portMedia) {
    Pair<PortInfo, PortInfo> portPair;
    // Copper is searched directly only when the known media are exactly {COPPER}. Example:
    // {COPPER, FIBER} or an empty set (port type unknown) both go through the fiber-then-copper
    // path.
    if (portMedia.size() == 1 && portMedia.contains(PortMedium.COPPER)) {
      portPair = getPortPair(sourceNode, targetNode, PortMedium.COPPER);
    } else {
      //When not known, or only Fiber is supported, start with Fiber
      portPair = getPortPair(sourceNode, targetNode, PortMedium.FIBER);

      //If null pair on fiber, need to find on copper
      if (Boolean.TRUE.equals(portPair.apply(
          (left, right) -> left == null || right == null))) {
        portPair = getPortPair(sourceNode, targetNode, PortMedium.COPPER);
      }
    }
    return portPair;
  }

  /**
   * Builds a PortInfo from the identifier and the type in the device's product spec. It is empty
   * when the device is null, has no product code, or its product has no spec for that identifier.
   */
  private Optional<PortInfo> getPortInfo(String id, Device device) {
    return Optional.ofNullable(device)
        .map(Device::getProductCode)
        .map(productService::getProductInfo)
        .flatMap(a -> a.getPortSpec(id))
        .map(spec -> new PortInfo(id, spec.getType()));
  }

  /**
   * A null port stays null. A port without a matching spec is returned unchanged; otherwise the
   * result is a new PortInfo holding only the identifier and the spec's type.
   */
  private PortInfo refreshPortInfo(PortInfo portInfo, Device device) {
    return Optional.ofNullable(portInfo)
        .map(PortInfo::getIdentifier)
        .flatMap(id -> getPortInfo(id, device))
        .orElse(portInfo);
  }

  @Override
  public Connection createConnection(UUID id, UUID sourceNode, UUID targetNode, String name, PortInfo sourcePort,
      PortInfo targetPort, Map<String, Object> conProps) {

    // Ports are resolved exactly as in updateConnection, so creation and update pick ports the
    // same way.
    Pair<PortInfo, PortInfo> portPair = determinePortPair(sourceNode, sourcePort, targetNode, targetPort);
    PortInfo tmpSourcePort = portPair.getLeft();
    PortInfo tmpTargetPort = portPair.getRight();

    Connection connection =
        topoService.buildConnection(id, sourceNode, targetNode, name, tmpSourcePort, tmpTargetPort);

    setConnectionProperties(conProps, connection, connection.getSourceDevice(), connection.getDestinationDevice());

    List<Validation> validations = Lists.newLinkedList();
    // checkConnection receives a copy of conProps, while the caller's map keeps the derived medium
    // and speed. Port-count limits are checked as well, and the connection is stored only when no
    // check fails.
    validations.addAll(validationService.checkConnection(connection, Maps.newHashMap(conProps)));
    validations.addAll(validationService.checkPortCount(connection));

    if (!validations.isEmpty()) {
      throw new ConstraintViolation(List.of(connection.getId()), "", validations, TOPOLOGY_UPDATE_FAILED,
          TOPOLOGY_UPDATE_FAILED_MSG);
    }

    return topoService.createConnection(connection);
  }

  /**
   * Only the devices' ids are used; product codes are looked up again through topoService. Every
   * value is written with putIfAbsent, so properties already in the map win over derived ones.
   */
  private void setConnectionProperties(Map<String, Object> conProps, Connection connection, Device source,
      Device dest) {

    UUID sourceNode = source.getId();
    UUID targetNode = dest.getId();
    PortInfo tmpSourcePort = connection.getSourcePort();
    PortInfo tmpTargetPort = connection.getTargetPort();
    Set<PortMedium> sourceMedium =
        Optional.ofNullable(tmpSourcePort).map(PortInfo::getPortType).map(PortType::getSupportMedium)
            .orElse(Collections.emptySet());

    Set<PortMedium> targetMedium =
        Optional.ofNullable(tmpTargetPort).map(PortInfo::getPortType).map(PortType::getSupportMedium)
            .orElse(Collections.emptySet());

    //Set Link Medium
    Sets.SetView<PortMedium> common = (!sourceMedium.isEmpty() && !targetMedium.isEmpty()) ?
        Sets.intersection(sourceMedium, targetMedium) :
        Sets.union(sourceMedium, targetMedium); // Intersection when both sides are known, otherwise union

    // When both media remain possible, a connection with an endpoint gets COPPER and any other
    // gets FIBER.
    if (common.size() > 1) {
      conProps.putIfAbsent(Characteristic.LINK_MEDIUM.getKey(),
          connection.hasEndpoint() ? PortMedium.COPPER.getId() : PortMedium.FIBER.getId());
    } else {
      PortMedium first = Iterables.getFirst(common, null);
      if (Objects.nonNull(first)) {
        conProps.putIfAbsent(Characteristic.LINK_MEDIUM.getKey(), first.getId());
      }
    }

    Optional<Product.PortSpec> srcPortSpec = topoService.getProductCode(sourceNode)
        .map(productService::getProductInfo)
        .flatMap(p -> Optional.ofNullable(tmpSourcePort).map(PortInfo::getIdentifier).flatMap(p::getPortSpec));

    Optional<Product.PortSpec> destPortSpec = topoService.getProductCode(targetNode)
        .map(productService::getProductInfo)
        .flatMap(p -> Optional.ofNullable(tmpTargetPort).map(PortInfo::getIdentifier).flatMap(p::getPortSpec));

    //Set Link Speed
    Stream.concat(srcPortSpec.stream(), destPortSpec.stream())
        .flatMap(s -> s.getSpeed().stream())
        .min(Comparator.comparing(PortSpeed::getSpeedIndex))
        .ifPresent(
            speed -> conProps.putIfAbsent(Characteristic.LINK_SPEED.getKey(), speed.getId()));

  }

  /**
   * Asks the validation service for each device's next port on the medium, by device id; each side
   * is null when none is found.
   */
  private Pair<PortInfo, PortInfo> getPortPair(UUID source, UUID target, PortMedium medium) {
    PortInfo availableByMedium1 = validationService.getNextPortByMedium(source, medium).orElse(null);
    PortInfo availableByMedium2 = validationService.getNextPortByMedium(target, medium).orElse(null);
    return Pair.of(availableByMedium1, availableByMedium2);
  }

  /**
   * Each side independently takes its lowest-numbered available port on the medium, or null, so a
   * pair can be half filled. Callers check for that before falling back to copper.
   */
  private Pair<PortInfo, PortInfo> getPortPair(Device source, Device target, PortMedium medium) {
    Set<PortInfo> availableByMedium1 = validationService.getAvailableByMedium(source, medium);
    Set<PortInfo> availableByMedium2 = validationService.getAvailableByMedium(target, medium);
    Comparator<PortInfo> portInfoComparator = Comparator.comparingInt(PortInfo::getPortNumber);
    return Pair.of(availableByMedium1.stream().sorted(portInfoComparator).findFirst().orElse(null),
        availableByMedium2.stream().sorted(portInfoComparator).findFirst().orElse(null));
  }

  /**
   * Validates a rebuilt connection against every layer before saving it. VLANs, subnets and MRP
   * rings must stay connected with the new endpoints. A sub ring is flagged only when it contains
   * this connection and the stored version has a different source or destination device; a pure
   * port change passes.
   */
  private Connection updateConnection(Connection con, Map<String, Object> conProps) {
    List<Validation> validation = Lists.newLinkedList();

    Set<VlanDto> affectedVlans = vlanService.findAllVlans().stream()
        .filter(v -> Objects.nonNull(v.getMembers()))
        .filter(v -> !topoService.checkConnectivity(con, v.getMembers()))
        .map(vlanMapper::toVlanDto)
        .collect(Collectors.toSet());

    if (!affectedVlans.isEmpty()) {
      validation.add(Validation.create(affectedVlans, VLAN_CONNECTIVITY));
    }

    Set<SubnetDto> affected = subnetService.findAll().stream()
        .filter(s -> Objects.nonNull(s.getMembers()))
        .filter(s -> {
          Set<UUID> verify = relatedDevices(s);
          return !topoService.checkConnectivity(con, verify);
        })
        .map(s -> subnetMapper.toSubnetDto(s, Collections.emptyMap()))
        .collect(Collectors.toSet());

    if (!affected.isEmpty()) {
      validation.add(Validation.create(affected, SUBNET_CONNECTIVITY));
    }

    Set<RingDto> affectedMRPRings = redundancyService.findAllRings().stream()
        .filter(MRPRing.class::isInstance)
        .filter(r -> !topoService.checkRingConnectivity(con, r.getMembers()))
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet());

    if (!affectedMRPRings.isEmpty()) {
      validation.add(Validation.create(affectedMRPRings, RING_CONNECTIVITY));
    }

    Set<RingDto> affectedSubRings = redundancyService.findAllRings().stream()
        .filter(SubRing.class::isInstance)
        .filter(sr -> sr.getConnections().contains(con.getId()))
        .filter(sr -> {
          // If no stored connection exists under this id, nothing is compared and the sub ring is
          // not flagged.
          Optional<Connection> connectionById = topoService.findConnectionById(con.getId());
          if (connectionById.isPresent()) {
            Connection currentCon = connectionById.get();
            if (!con.getSourceDevice().getId().equals(currentCon.getSourceDevice().getId())
                || !con.getDestinationDevice().getId().equals(currentCon.getDestinationDevice().getId())) {
              return true;
            }
          }
          return false;
        })
        .map(redundancyMapper::toRingDto)
        .collect(Collectors.toSet());

    if (!affectedSubRings.isEmpty()) {
      validation.add(Validation.create(affectedSubRings, RING_CONNECTIVITY));
    }

    // Product checks on ports and properties are added last, so connectivity and product problems
    // arrive in one violation.
    validation.addAll(validationService.checkConnection(con, conProps));

    if (!CollectionUtils.isEmpty(validation)) {
      throw new ConstraintViolation(List.of(con.getId()), "", validation, TOPOLOGY_UPDATE_FAILED,
          TOPOLOGY_UPDATE_FAILED_MSG);
    }

    return topoService.updateConnection(con);
  }

  /**
   * Collects subnet member ids plus the gateway id, if any. A null subnet, a null member map or a
   * missing gateway contributes nothing. A gateway that is also a member appears once, since the
   * result is a Set.
   */
  private Set<UUID> relatedDevices(Subnet subnet) {
    Stream<UUID> members = Optional.ofNullable(subnet)
        .map(Subnet::getMembers)
        .map(Map::keySet)
        .stream()
        .flatMap(Set::stream);
    Stream<UUID> gwIdStream = Optional.ofNullable(subnet)
        .map(Subnet::getIpv4Data)
        .map(IPv4Data::getGateway)
        .map(IPv4Data.Gateway::id)
        .stream();
    return Stream.concat(members, gwIdStream).collect(Collectors.toSet());
  }

}
