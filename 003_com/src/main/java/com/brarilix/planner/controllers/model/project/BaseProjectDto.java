package com.brarilix.planner.controllers.model.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.LocalDate;
import java.util.UUID;

import lombok.Data;

/**
 * Common part of every project file layout. The "version" property selects the layout; a file
 * without one is read as version 1.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "version",
    visible = true, defaultImpl = ProjectV1Dto.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProjectV1Dto.class, name = "1"),
    @JsonSubTypes.Type(value = ProjectV2Dto.class, name = "2"),
    @JsonSubTypes.Type(value = ProjectDto.class, name = "3")
})
public abstract class BaseProjectDto {

  protected Integer version;
  private UUID id;
  private LocalDate date;
  private Boolean unsupportedFeatures;
  private Boolean unsupportedConfiguration;

}
