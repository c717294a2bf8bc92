/*
 * Exposes the physical topology over HTTP under /physical: devices, connections (edges), free-form
 * property sets, characteristic definitions, groups, partial topologies and connectivity queries.
 * Each handler takes the path id or JSON body Spring binds and hands it to one of three injected
 * services; it then returns the service result as JSON, and the controller keeps no state between
 * requests. Imports go to TopologyImportService, characteristic definitions go to
 * CharacteristicsMgmtService, and every other call goes to TopologyMgmtService. Besides small
 * wrapping in checkConnectivity and patchDevices, only updateDevices, updateProperties and
 * getPropertiesDefinition reshape data here.
 */
package com.brarilix.planner.controllers;

import com.brarilix.data.topology.v0.TopologyImport;
import com.brarilix.explorer.controllers.model.GenericDto;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.ConnectivityDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.GroupDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.topology.PatchDto;
import com.brarilix.planner.controllers.model.topology.PropertiesDto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.services.CharacteristicsMgmtService;
import com.brarilix.planner.services.TopologyImportService;
import com.brarilix.planner.services.TopologyMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping(path = "/physical")
public class TopologyController {

    /**
     * Every handler except importTopology and getPropertiesDefinition delegates to this service.
     */
    @Autowired
    private TopologyMgmtService topoMgmtService;

    /**
     * Used only by importTopology.
     */
    @Autowired
    private TopologyImportService topologyImportService;

    /**
     * Used only by getPropertiesDefinition, which reads the full list of characteristics from it.
     */
    @Autowired
    private CharacteristicsMgmtService propService;

    @Operation(tags = "Common", summary = "Retrieve the complete topology", description = "Retrieve devices and connections")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public TopologyDto getTopology() {
        return topoMgmtService.getTopology();
    }

    @Operation(tags = "Common", summary = "Find a partial Topology with the given device ids")
    @PostMapping(path = "/partial")
    public PartialTopologyDto createPartialTopology(@RequestBody Set<UUID> ids) {
        return topoMgmtService.findPartialTopologyByDeviceIds(ids);
    }

    @Operation(tags = "Common", summary = "Delete a partial Topology with the given device ids")
    @DeleteMapping(path = "/partial")
    public void deletePartialTopology(@RequestBody PartialTopologyDto partialToplogyDto) {
        topoMgmtService.deletePartialTopology(partialToplogyDto);
    }

    @Operation(tags = "Common", summary = "Import a Topology from Explorer")
    @PostMapping(path = "/import")
    public void importTopology(@RequestBody TopologyImport topologyImport) {
        topologyImportService.importTopology(topologyImport);
    }

    @Operation(tags = "Common", summary = "Get the connectivity among the devices")
    @GetMapping(path = "/connectivity")
    public ConnectivityDto check() {
        return topoMgmtService.check();
    }

    @Operation(tags = "Common", summary = "Get the connectivity among the devices")
    @PostMapping(path = "/connected")
    public GenericDto<Boolean> checkConnectivity(@RequestBody Set<UUID> ids) {
        return new GenericDto<>(topoMgmtService.isConnected(ids));
    }

    @Operation(tags = "Edge", summary = "Get a connection by its id")
    @GetMapping(path = "/edge/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ConnectionDto getEdge(@PathVariable("id") UUID id) {
        return topoMgmtService.getEdge(id);
    }

    @Operation(tags = "Device", summary = "Get a device by its id")
    @GetMapping(path = "/device/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public DeviceDto getDevice(@PathVariable("id") UUID id) {
        return topoMgmtService.getDevice(id);
    }

    @Operation(tags = "Edge", summary = "Delete a connection by its id")
    @DeleteMapping(path = "/edge/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteConnection(@PathVariable("id") UUID id) {
        topoMgmtService.deleteConnection(id);
    }

    @Operation(tags = "Edge", summary = "Delete multiple connections by its ids")
    @DeleteMapping(path = "/edge", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteConnections(@RequestBody Set<UUID> ids) {
        topoMgmtService.deleteConnections(ids);
    }

    @Operation(tags = "Edge", summary = "Create a connections")
    @PostMapping(path = "/edge", produces = MediaType.APPLICATION_JSON_VALUE)
    public Collection<ConnectionDto> createEdge(@RequestBody @Valid Collection<ConnectionDto> edge) {
        return topoMgmtService.createConnection(edge);
    }

    @Operation(tags = "Edge", summary = "Update a connections")
    @PutMapping(path = "/edge", produces = MediaType.APPLICATION_JSON_VALUE)
    public Collection<ConnectionDto> updateEdge(@RequestBody @Valid Collection<ConnectionDto> edge) {
        return topoMgmtService.updateConnection(edge);
    }

    @Operation(tags = "Device", summary = "Update device ports")
    @PutMapping(path = "/device/{id}/ports", produces = MediaType.APPLICATION_JSON_VALUE)
    public Collection<ConnectionDto> updatePorts(@PathVariable("id") UUID id, @RequestBody @Valid Collection<ConnectionDto> edges) {
        return topoMgmtService.updatePorts(id, edges);
    }

    @Operation(tags = "Edge", summary = "Create properties for a single connection")
    @PostMapping(path = "/edge/{id}/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> createEdgeProperties(@PathVariable("id") UUID id, @RequestBody Map<String, Object> properties) {
        return topoMgmtService.saveProperties(id, properties);
    }

    @Operation(tags = "Device", summary = "Create a single device")
    @PostMapping(path = "/device", produces = MediaType.APPLICATION_JSON_VALUE)
    public Collection<DeviceDto> createDevice(@Valid @RequestBody Collection<DeviceDto> device) {
        return topoMgmtService.createDevice(device);
    }

    @Operation(tags = "Device", summary = "Delete a single device")
    @DeleteMapping(path = "/device/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteDevice(@PathVariable("id") UUID id) {
        topoMgmtService.deleteDevice(id);
    }

    @Operation(tags = "Device", summary = "Delete multiple devices")
    @DeleteMapping(path = "/device", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteDevices(@RequestBody Set<UUID> ids) {
        topoMgmtService.deleteDevices(ids);
    }

    @Operation(tags = "Device", summary = "Update a single devices")
    @PutMapping(path = "/device", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateDevices(@Valid @RequestBody Collection<DeviceDto> devices) {
        Collection<DeviceDto> updateDevice = topoMgmtService.updateDevice(devices);
        // A single updated device is unwrapped and sent as a lone object, while any other count,
        // including zero, is sent as an array. Updating one device yields {...} and updating two
        // yields [{...},{...}], which is why the return type is ResponseEntity<?> and why clients
        // must accept both shapes.
        return ResponseEntity.ok(updateDevice.size() == 1 ? updateDevice.iterator().next() : updateDevice);
    }

    @Operation(tags = "Device", summary = "Patch multiple devices")
    @PatchMapping(path = "/device", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Collection<DeviceDto>> patchDevices(@RequestBody PatchDto patchData) {
        // PatchDto is split into its ids and values, and one values object is passed alongside all
        // ids in a single service call.
        Collection<DeviceDto> updated = topoMgmtService.patch(patchData.getIds(), patchData.getValues());
        return ResponseEntity.ok(updated);
    }

    @Operation(tags = "Device", summary = "Create properties for a single device")
    @PostMapping(path = "/device/{id}/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> createDeviceProperties(@PathVariable("id") UUID id, @RequestBody Map<String, Object> properties) {
        return topoMgmtService.saveProperties(id, properties);
    }

    @Operation(tags = "Device", summary = "Get all connection of a single device")
    @GetMapping(path = "device/{id}/connections")
    public Collection<ConnectionDto> getConnectionsByDeviceId(@PathVariable("id") UUID id) {
        return topoMgmtService.getConnectionsByDeviceId(id);
    }

    @Operation(tags = "Common", summary = "Delete a property set")
    @DeleteMapping(path = "/properties/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteProperty(@PathVariable("id") UUID id) {
        // Calls the single-id deleteProperties overload and returns no body. The collection
        // handler below returns ids.
        topoMgmtService.deleteProperties(id);
    }

    @Operation(tags = "Common", summary = "Create properties set")
    @PostMapping(path = "/properties/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> createProperties(@PathVariable("id") UUID id, @RequestBody Map<String, Object> properties) {
        return topoMgmtService.saveProperties(id, properties);
    }

    @Operation(tags = "Common", summary = "Create multiple properties")
    @PutMapping(path = "/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<UUID, Map<String, Object>> updateProperties(@RequestBody Map<UUID, Map<String, Object>> props) {
        // Each map entry becomes a PropertiesDto with the key as its id and the value as its
        // properties, so {id1: {a:1}} becomes one dto (id1, {a:1}). The returned dtos are folded
        // back into the same id-to-map shape, and Collectors.toMap throws IllegalStateException if
        // two returned dtos share an id.
        List<PropertiesDto> properties = props.entrySet().stream().map(e -> PropertiesDto.builder().id(e.getKey()).properties(e.getValue()).build()).toList();
        return topoMgmtService.updateProperties(properties).stream().collect(Collectors.toMap(PropertiesDto::getId, PropertiesDto::getProperties));
    }

    @Operation(tags = "Common", summary = "Delete multiple properties")
    @DeleteMapping(path = "/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public Collection<UUID> deleteProperties(@RequestBody Collection<UUID> ids) {
        return topoMgmtService.deleteProperties(ids);
    }

    @Operation(tags = "Common", summary = "Get properties by id")
    @GetMapping(path = "/properties/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Map<String, Object> getProperties(@PathVariable("id") UUID id) {
        return topoMgmtService.findProperties(id);
    }

    @Operation(tags = "Common", summary = "Get characteristic definition")
    @GetMapping(path = "/characteristics", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<Characteristic.Owner, List<CharacteristicDto>> getPropertiesDefinition() {
        // Each characteristic is fanned out into one (owner, characteristic) pair per owner and
        // then grouped by owner. A characteristic with owners A and B appears in both lists, one
        // with an empty owner set appears in none, and owners with no characteristic get no key.
        return propService.getAllCharacteristics().stream()
                .flatMap(p -> p.getOwner().stream().map(o -> Pair.of(o, p)))
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toList())));
    }

    @Operation(tags = "Common", summary = "Create a group")
    @PostMapping("/group")
    public GroupDto createGroup(@Valid @RequestBody GroupDto group) {
        return topoMgmtService.createGroup(group);
    }

    @Operation(tags = "Common", summary = "Update a group")
    @PutMapping("/group")
    public GroupDto updateGroup(@Valid @RequestBody GroupDto group) {
        return topoMgmtService.updateGroup(group);
    }

    @Operation(tags = "Common", summary = "Get all groups")
    @GetMapping("/group")
    public List<GroupDto> getGroups() {
        return topoMgmtService.getGroups();
    }

    @Operation(tags = "Common", summary = "Get group by id")
    @GetMapping("/group/{id}")
    public GroupDto getGroupById(@PathVariable("id") UUID id) {
        return topoMgmtService.getGroup(id);
    }

    @Operation(tags = "Common", summary = "Delete group by id")
    @DeleteMapping("/group/{id}")
    public void deleteGroup(@PathVariable("id") UUID id) {
        topoMgmtService.deleteGroup(id);
    }

    @Operation(tags = "Common", summary = "Validate group")
    @PostMapping("/group/validate")
    public List<Validation> validateGroup(@Valid @RequestBody GroupDto group) {
        return topoMgmtService.validateGroup(group);
    }
}
