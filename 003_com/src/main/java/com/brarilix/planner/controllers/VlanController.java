/*
 * Read-only HTTP access to VLANs under /subnet/vlan: listing all VLANs, fetching one by id,
 * listing its member devices and building the partial topology that covers it. Each GET passes the
 * path id to VlanMgmtService and returns its result unchanged.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.vlan.VlanDto;
import com.brarilix.planner.services.VlanMgmtService;

import java.util.Collection;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping(path = "/subnet/vlan")
public class VlanController {

    /**
     * Package-private and field-injected; every handler delegates to it.
     */
    @Autowired
    VlanMgmtService service;

    @GetMapping
    public Collection<VlanDto> getVlan(){
        return service.findAllVlans();
    }
    
    /**
     * Overloads the no-argument getVlan. Spring chooses a handler by path, not by Java signature,
     * so the two methods can share a name.
     */
    @GetMapping("/{id}")
    public VlanDto getVlan(@PathVariable("id") UUID id){
        return service.findVlanById(id);
    }

    @GetMapping("/{id}/members")
    public Collection<DeviceDto> getVlanEndpoints(@PathVariable("id") UUID id){
        return service.findAllMembersByVlanId(id);
    }

    @GetMapping("/{id}/topology")
    public PartialTopologyDto getTopology(@PathVariable("id") UUID id){
        return service.findPartialTopologyByVlanId(id);
    }
}
