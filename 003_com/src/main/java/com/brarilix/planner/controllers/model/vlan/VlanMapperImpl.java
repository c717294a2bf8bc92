/*
 * Implements VlanMapper by copying fields one by one between Vlan and VlanDto. Every mapping
 * returns null on null input, and update does nothing when the source is null. Member sets are
 * copied into new LinkedHashSet instances, so a result never shares a set with its source and
 * keeps the source's iteration order.
 */
package com.brarilix.planner.controllers.model.vlan;

import com.brarilix.planner.model.base.vlan.Vlan;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class VlanMapperImpl implements VlanMapper {

  @Override
  public Vlan toVlan(VlanDto vlan) {
    if ( vlan == null ) {
      return null;
    }

    Vlan vlan1 = new Vlan();

    vlan1.setId( vlan.getId() );
    vlan1.setName( vlan.getName() );
    vlan1.setVlanId( vlan.getVlanId() );
    vlan1.setType(vlan.getType());

    Set<UUID> set = vlan.getMembers();
    if ( set != null ) {
      vlan1.setMembers( new LinkedHashSet<UUID>( set ) );
    }

    return vlan1;
  }

  @Override
  public VlanDto toVlanDto(Vlan device) {
    if ( device == null ) {
      return null;
    }

    // The DTO is built through its builder, and properties is never set here, matching the ignore
    // rule on the interface.
    VlanDto.VlanDtoBuilder vlanDto = VlanDto.builder();

    vlanDto.id( device.getId() );
    vlanDto.vlanId( device.getVlanId() );
    vlanDto.name( device.getName() );
    vlanDto.type(device.getType());

    Set<UUID> set = device.getMembers();
    if ( set != null ) {
      vlanDto.members( new LinkedHashSet<UUID>( set ) );
    }

    return vlanDto.build();
  }

  @Override
  public void update(Vlan from, Vlan to) {
    if ( from == null ) {
      return;
    }

    to.setId( from.getId() );
    to.setName( from.getName() );
    to.setVlanId( from.getVlanId() );
    to.setType( from.getType() );
    // When the target already has a members set, update keeps that instance and replaces its
    // contents in place, and a null source set then nulls the target's set. When the target set is
    // null, it gets a new copy only if the source has members.
    if ( to.getMembers() != null ) {
      Set<UUID> set = from.getMembers();
      if ( set != null ) {
        to.getMembers().clear();
        to.getMembers().addAll( set );
      }
      else {
        to.setMembers( null );
      }
    }
    else {
      Set<UUID> set = from.getMembers();
      if ( set != null ) {
        to.setMembers( new LinkedHashSet<UUID>( set ) );
      }
    }
  }

  @Override
  public Vlan clone(Vlan vlan) {
    if ( vlan == null ) {
      return null;
    }

    Vlan vlan1 = new Vlan();

    vlan1.setId( vlan.getId() );
    vlan1.setName( vlan.getName() );
    vlan1.setVlanId( vlan.getVlanId() );
    vlan1.setType( vlan.getType() );

    Set<UUID> set = vlan.getMembers();
    if ( set != null ) {
      vlan1.setMembers( new LinkedHashSet<UUID>( set ) );
    }

    return vlan1;
  }
}
