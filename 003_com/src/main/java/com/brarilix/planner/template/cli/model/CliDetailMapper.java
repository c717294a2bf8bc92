/*
 * MapStruct contract for converting between CliDetail and CliDetailDto, registered as a Spring
 * bean.
 */
package com.brarilix.planner.template.cli.model;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface CliDetailMapper {

    CliDetailDto toCliDetailDto(CliDetail cliDetail);
    CliDetail toCliDetail(CliDetailDto cliDetailDto);
}
