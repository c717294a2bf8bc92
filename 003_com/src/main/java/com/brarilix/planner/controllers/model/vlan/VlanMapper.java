/*
 * MapStruct mapping contract between Vlan and VlanDto, registered as a Spring component, with
 * default methods that add null-tolerant helpers around the generated conversions.
 */
package com.brarilix.planner.controllers.model.vlan;

import com.brarilix.planner.model.base.vlan.Vlan;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface VlanMapper {

  Vlan toVlan(VlanDto vlanDto);

  @Named("toVlanId")
  default Integer toVlanId(Vlan vlan) {
    if (vlan == null) {
      return null;
    }
    return vlan.getVlanId();
  }

  @Mapping(target = "properties", ignore = true)
  VlanDto toVlanDto(Vlan device);

  /**
   * Delegates to the single-argument mapping, which leaves properties unset, then attaches the
   * given map; a null vlan yields null.
   */
  default VlanDto toVlanDto(Vlan vlan, Map<String, Object> properties){
    VlanDto vlanDto = toVlanDto(vlan);
    if(vlanDto!=null){
      vlanDto.setProperties(properties);
    }
    return vlanDto;
  }

  void update(Vlan from, @MappingTarget Vlan to);

  Vlan clone(Vlan vlan);

  /**
   * A null map gives an empty immutable set instead of null.
   */
  default <T> Collection<T> extractValues(Map<UUID, T> map){
    if(map==null){
      return Collections.emptySet();
    }
    return map.values();
  }
}
