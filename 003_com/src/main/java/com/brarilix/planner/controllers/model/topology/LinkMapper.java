/*
 * Declares a MapStruct mapper interface that has no mapping methods yet.
 */
package com.brarilix.planner.controllers.model.topology;

import org.mapstruct.Mapper;

@Mapper
public interface LinkMapper {

}
