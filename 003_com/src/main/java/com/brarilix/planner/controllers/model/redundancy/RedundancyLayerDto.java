/*
 * Transfer form of a redundancy layer: its ID plus its rings held as polymorphic RingDto values.
 */
package com.brarilix.planner.controllers.model.redundancy;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RedundancyLayerDto {

    private UUID id;
    private Set<RingDto> rings;

}
