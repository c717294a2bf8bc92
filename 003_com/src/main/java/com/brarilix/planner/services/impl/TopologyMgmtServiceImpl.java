/*
 * Turns topology DTOs into domain objects, sends writes to the layer interaction service and reads
 * to the topology service, and maps the results back to DTOs with their stored properties
 * attached. Create and update calls share one path: map the DTO, check any referenced image,
 * persist through the layer service, then save or update the properties map under the persisted
 * object's id, and build the response from both. Device creation is capped by a configured node
 * limit. Device reads also pull IPv4 and gateway settings from the subnet service. Batch methods
 * run each element through the matching single-item method in order.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.ConnectivityDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.controllers.model.topology.GroupDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.topology.PatchMapper;
import com.brarilix.planner.controllers.model.topology.PropertiesDto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.image.Image;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.services.ImageService;
import com.brarilix.planner.services.LayerInteractionService;
import com.brarilix.planner.services.ProductValidationService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyMgmtService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.suite.ApplicationProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TopologyMgmtServiceImpl implements TopologyMgmtService {

  @Autowired
  private TopologyMapper topoMapper;
  @Autowired
  private PatchMapper patchMapper;
  @Autowired
  private TopologyService topo;
  @Autowired
  private LayerInteractionService layerService;
  @Autowired
  private ProductValidationServiceImpl validationService;
  @Autowired
  private ProductValidationService productValidationService;
  @Autowired
  private SubnetService subnetService;
  @Autowired
  private ImageService imageService;
  @Autowired
  private ImageMapper imageMapper;

  /**
   * Supplies the licensed node limit through getPlannerNodes; a value of -1 turns the limit check
   * off.
   */
  @Autowired
  private ApplicationProperties props;

  @Override
  public ConnectionDto createConnection(final ConnectionDto connection) {
    Assert.notNull(connection, "Connection may not be null");
    // A missing properties map becomes an empty map, so both the layer service and saveProperties
    // receive a non-null map.
    if(connection.getProperties() == null) {
      connection.setProperties(Maps.newHashMap());
    }
    final Connection savedCon = layerService.createConnection(
      connection.getId(),
      connection.getSource(),
      connection.getTarget(),
      connection.getName(),
      connection.getSourcePort(),
      connection.getTargetPort(),
      connection.getProperties()
    );
    // Properties are saved only after the connection exists, keyed by the id the layer service
    // returned, and the saved map is what goes into the response DTO.
    return topoMapper.toConnectionDto(savedCon, topo.saveProperties(savedCon.getId(), connection.getProperties()));
  }

  @Override
  public Collection<ConnectionDto> createConnection(final Collection<ConnectionDto> connections) {
    // A null collection gives an empty list instead of failing; a null element still reaches
    // createConnection and fails its assertion.
    return (connections == null ? Stream.<ConnectionDto>empty() : connections.stream())
      .map(this::createConnection).toList();
  }

  @Override
  public ConnectionDto updateConnection(ConnectionDto connection) {
    Assert.notNull(connection, "Connection may not be null");
    if(connection.getProperties() == null) {
      connection.setProperties(Maps.newHashMap());
    }

    final Connection savedCon = layerService.updateConnection(connection.getId(),
      connection.getSource(),
      connection.getTarget(),
      connection.getName(),
      connection.getSourcePort(),
      connection.getTargetPort(),
      connection.getProperties()
    );
    // Unlike creation, this calls updateProperties on the existing properties record rather than
    // saving a new one.
    return topoMapper.toConnectionDto(savedCon, topo.updateProperties(savedCon.getId(), connection.getProperties()));
  }

  @Override
  public Collection<ConnectionDto> updateConnection(final Collection<ConnectionDto> connections) {
    return (connections == null ? Stream.<ConnectionDto>empty() : connections.stream())
      .map(this::updateConnection).toList();
  }

  @Override
  public Collection<ConnectionDto> updatePorts(final UUID deviceId, final Collection<ConnectionDto> connections) {
    // The layer service returns the changed connections, and each one's properties are read back
    // separately by its id.
    return layerService.updatePorts(deviceId, connections).stream()
      .map(conn -> topoMapper.toConnectionDto(conn, topo.findPropertiesByObjectId(conn.getId())))
      .toList();
  }

  @Override
  public Collection<ConnectionDto> getConnectionsByDeviceId(final UUID id) {
    return topo.findConnectionsByDeviceId(id).stream()
      .map(g ->topoMapper.toConnectionDto(g, topo.findPropertiesByObjectId(g.getId())))
      .toList();
  }

  @Override
  public DeviceDto createDevice(final DeviceDto createDevice) {
    // Counts the device about to be added. With a limit of 10, a current count of 10 gives 11 and
    // throws; a count of 9 gives 10, which is not above 10 and passes.
    final int totalNodeCount = topo.getNodeCount() + 1;
    if (props.getPlannerNodes() != -1 && totalNodeCount > props.getPlannerNodes()) {
      throw new ConstraintViolation(
              topo.getNodeCount() + 1, "license.node.exceeded",
              "Total node count of %s exceeds licensed count of %s".formatted(totalNodeCount, props.getPlannerNodes())
      );
    }

    final Device newDevice = topoMapper.toDevice(createDevice);
    if(newDevice.getImageId() != null) {
      validateImage(newDevice.getImageId());
    }
    // With no system section on the DTO the location is null and is passed on as null.
    final String location = Optional.ofNullable(createDevice.getSystem())
      .map(DeviceDto.SysDto::getLocation).orElse(null);
    final UUID deviceId = layerService.createDevice(newDevice, location).getId();

    final Map<String, Object> savedProperties = topo.saveProperties(deviceId, createDevice.getProperties());

    // The device is reloaded by id so the response reflects what was stored; IPv4 and gateway
    // settings are passed as null here instead of being looked up.
    return topoMapper.toDeviceDtoWithLocation(null, null, topo.findDeviceById(deviceId)
      .orElseThrow(() -> new IllegalStateException("Device not found")), savedProperties);
  }

  @Override
  public Collection<DeviceDto> createDevice(Collection<DeviceDto> devices) {
    // Checks the whole batch before anything is created. With a limit of 10, 8 existing nodes and
    // 3 devices, 8 + 3 = 11 exceeds 10, so no device is created. Each createDevice call checks the
    // limit again, one device at a time.
    int licensedCnt = props.getPlannerNodes();
    int newCnt = topo.getNodeCount() + devices.size();
    if (licensedCnt != -1 && newCnt > licensedCnt) {
      throw new ConstraintViolation(
              newCnt,
              "license.node.exceeded",
              "Total node count of %s exceeds licensed count of %s".formatted(
                      topo.getNodeCount() + devices.size(),
                      licensedCnt
              )
      );
    }

    // mapMulti with Iterable::forEach flattens the collection into a stream of single DTOs.
    return Stream.ofNullable(devices)
            .<DeviceDto>mapMulti(Iterable::forEach)
            .map(this::createDevice).toList();
  }

  @Override
  public List<GroupDto> getGroups() {
    return topo.getGroups().stream().map(g -> topoMapper.toGroupDto(g, topo.findPropertiesByObjectId(g.getId()))).toList();
  }

  @Override
  public GroupDto createGroup(final GroupDto createGroup) {
    Objects.requireNonNull(createGroup);
    Group group = topoMapper.toGroup(createGroup);
    if (group.getImage() != null) {
      validateImage(group.getImage());
    }
    // NPE filter values
    final Map<String, Object> characteristic = Optional.ofNullable(group.getCharacteristic())
      .map(c -> Maps.filterValues(c, Objects::nonNull)).orElse(null);
    // Maps.filterValues returns a filtered view, so null-valued entries are dropped and a null
    // characteristic map stays null.
    group.setCharacteristic(characteristic);
    // Reassigned to the layer service's result so the properties below are keyed by the persisted
    // group's id.
    group = layerService.createGroup(group);
    final Map<String, Object> savedProperties = topo.saveProperties(group.getId(), createGroup.getProperties());

    return topoMapper.toGroupDto(group, savedProperties);
  }

  @Override
  public void deleteDevice(UUID id) {
    // Set.of rejects a null element, so a null id throws here before the layer service is called.
    layerService.deleteDevices(Set.of(id));
  }

  @Override
  public void deleteDevices(final Set<UUID> ids) {
    layerService.deleteDevices(ids);
  }

  @Override
  public void deleteConnection(UUID id) {
    layerService.deleteConnections(Set.of(id));
  }

  @Override
  public void deleteConnections(final Set<UUID> ids) {
    layerService.deleteConnections(ids);
  }

  @Override
  public void deleteGroup(UUID id) {
    // The group is read before deletion because its image id is needed afterwards; the image is
    // deleted only if the group existed and referenced one.
    final Optional<Group> group = topo.findGroupById(id);
    topo.deleteGroup(id);
    if(group.isPresent() && group.get().getImage() != null) {
      imageService.deleteById(group.get().getImage());
    }
  }

  @Override
  public DeviceDto getDevice(UUID id) {
    return getDeviceById(id);
  }

  /**
   * Returns null when no device has this id; a missing IPv4 setting is passed to the mapper as
   * null.
   */
  private DeviceDto getDeviceById(final UUID id) {
    return topo.findDeviceById(id)
      .map(d -> topoMapper.toDeviceDtoWithLocation(
        subnetService.findIpv4SettingsByMemberId(id).orElse(null),
        subnetService.findGatewaySettingsByDeviceId(id),
        d,
        topo.findPropertiesByObjectId(id)
      )).orElse(null);
  }

  @Override
  public ConnectionDto getEdge(UUID id) {
    return topo.findConnectionById(id)
      .map(c ->topoMapper.toConnectionDto(c, topo.findPropertiesByObjectId(c.getId())))
      .orElse(null);
  }

  @Override
  public GroupDto getGroup(UUID id) {
    return topo.findGroupById(id)
      .map(g ->topoMapper.toGroupDto(g, topo.findPropertiesByObjectId(id)))
      .orElse(null);
  }

  @Override
  public TopologyDto getTopology() {
    // Returns null when there is no default topology.
    return topo.getDefaultTopology()
      .map(t -> topoMapper.toTopologyDtoWithProperties(
        t,
        subnetService.getMemberToIpv4Settings(),
        subnetService.getGatewaySettings()
      )).orElse(null);
  }

  @Override
  public Collection<DeviceDto> updateDevice(Collection<DeviceDto> devices) {
    return (devices == null ? Stream.<DeviceDto>empty() : devices.stream()).map(this::updateDevice).toList();
  }

  @Override
  public DeviceDto updateDevice(final DeviceDto deviceDto) {
    Device device = topoMapper.toDevice(deviceDto);
    if(device.getImageId() != null) {
      validateImage(device.getImageId());
    }

    final String location = Optional.ofNullable(deviceDto.getSystem())
      .map(DeviceDto.SysDto::getLocation).orElse(null);
    device =  layerService.updateDevice(device, location);
    // Subnet lookups use the id from the incoming DTO, while properties are updated under the id
    // of the device the layer service returned.
    final UUID deviceId = deviceDto.getId();

    return topoMapper.toDeviceDtoWithLocation(
      subnetService.findIpv4SettingsByMemberId(deviceId).orElse(null),
      subnetService.findGatewaySettingsByDeviceId(deviceId),
      device,
      topo.updateProperties(device.getId(), deviceDto.getProperties())
    );
  }

  @Override
  public GroupDto updateGroup(final GroupDto groupDto) {
    Group group = topoMapper.toGroup(groupDto);
    if (group.getImage() != null) {
      validateImage(group.getImage());
    }
    // NPE filter values
    final Map<String, Object> characteristic = Optional.ofNullable(group.getCharacteristic())
      .map(c -> Maps.filterValues(c, Objects::nonNull)).orElse(null);
    group.setCharacteristic(characteristic);

    // Arguments are evaluated left to right, so the group is updated in the layer service before
    // its properties are updated.
    return topoMapper.toGroupDto(layerService.updateGroup(group),
      topo.updateProperties(group.getId(), groupDto.getProperties()));
  }

  @Override
  public Map<String, Object> findProperties(final UUID id) {
    return topo.findPropertiesByObjectId(id);
  }

  @Override
  public Map<String, Object> saveProperties(final UUID id, final Map<String, Object> properties) {
    return topo.saveProperties(id, properties);
  }

  @Override
  public void deleteProperties(final UUID id) {
    topo.deleteProperties(id);
  }

  @Override
  public Set<UUID> deleteProperties(final Collection<UUID> ids) {
    return topo.deleteProperties(ids);
  }

  @Override
  public Collection<PropertiesDto> updateProperties(final List<PropertiesDto> props) {
    // Builds a new DTO for each entry, carrying the same id and the map that updateProperties
    // returned.
    return props.stream().map(p -> PropertiesDto.builder().id(p.getId())
      .properties(topo.updateProperties(p.getId(), p.getProperties())).build()).toList();
  }

  @Override
  public List<UUID> getAllDeviceIds() {
    // Device ids are the keys of the default topology's device map; with no default topology the
    // result is an empty list.
    return topo.getDefaultTopology().map(t -> t.getDevices().keySet().stream().toList()).orElse(Collections.emptyList());
  }

  @Override
  public Collection<DeviceDto> patch(final Collection<UUID> ids, final Map<String, String> values) {
    // Ids with no stored device are skipped through flatMap(Optional::stream), so the result may
    // be shorter than the input.
    final List<DeviceDto> result = ids.stream()
            .map(topo::findDeviceById)
            .flatMap(Optional::stream)
            .map(d -> topoMapper.toDeviceDto(
                    subnetService.findIpv4SettingsByMemberId(d.getId()).orElse(null),
                    subnetService.findGatewaySettingsByDeviceId(d.getId()),
                    d,
                    topo.findPropertiesByObjectId(d.getId())))
            .toList();

    // Patch values are applied first to the system section, then to the device DTO itself,
    // changing the DTOs in place.
    result.forEach(c -> {
      patchMapper.updateSysDto(c.getSystem(), values);
      patchMapper.updateDeviceDto(c, values);
    });
    // The patched DTOs go through the normal update path, so the image check and property updates
    // run for each one.
    return updateDevice(result);
  }

  @Override
  public ConnectivityDto check() {
    return topoMapper.toConnectivityDto(topo.getConnectivity());
  }

  @Override
  public PartialTopologyDto findPartialTopologyByDeviceIds(Set<UUID> ids) {

    // A request for exactly one device whose type is ENDPOINT is widened to include that device's
    // neighbors. An unknown id gives a null type and falls through to the plain lookup.
    if (ids.size() == 1 && Optional.ofNullable(getDevice(ids.iterator().next()))
        .map(DeviceDto::getType).orElse(null) == DeviceType.ENDPOINT) {
      PartialTopology partialTopology = topo.getPartialTopology(Sets.union(ids, topo.neighborDeviceIdSetOf(ids.iterator().next())));
      // Records the originally requested ids so the result can tell them apart from the neighbors
      // added above.
      partialTopology.setRequested(ids);
      return topoMapper.toPartialTopologyDto(partialTopology);
    }

    // Every other request returns the partial topology for exactly the given ids.
    return topoMapper.toPartialTopologyDto(topo.getPartialTopology(ids));
  }

  @Override
  public void deletePartialTopology(PartialTopologyDto partialToplogyDto) {
    layerService.deletePartialTopology(partialToplogyDto.getNodes(), partialToplogyDto.getEdges());
  }

  @Override
  public boolean isConnected(Set<UUID> ids) {
    return topo.checkConnectivity(ids);
  }

  @Override
  public ConnectionDto connect(DeviceDto src, DeviceDto dest) {
    // The topology service creates the connection, and its properties are then read under the new
    // connection's id.
    final Connection con = topo.connect(src.getId(), dest.getId());
    return topoMapper.toConnectionDto(con, topo.findPropertiesByObjectId(con.getId()));
  }

  @Override
  public Set<UUID> findUnconnectedDevices(Set<UUID> devices) {
    return topo.findUnconnectedDevices(devices);
  }

  @Override
  public List<Validation> validateGroup(GroupDto group) {
    // Runs the location-group check on the mapped group without persisting anything.
    return productValidationService.checkLocationGroup(topoMapper.toGroup(group));
  }

  /**
   * Loads every image, maps each to the model type and keeps those whose id matches, so the cost
   * grows with the number of images. If nothing matches, a ConstraintViolation with the code
   * image.not.exists is thrown.
   */
  private void validateImage(final UUID imageId) {
    final Set<Image> images = imageService.findAllImages().stream()
      .map(imageMapper::toImage).filter(i -> i.getId().equals(imageId)).collect(Collectors.toSet());
    if(images.isEmpty()) {
      throw new ConstraintViolation(imageId, "image.not.exists", "Image does not exists");
    }
  }
}
