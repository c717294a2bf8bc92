/*
 * Carries an event's type together with its hosts and connections as DTOs; Lombok supplies
 * accessors plus an empty and an all-fields constructor.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.TopologyEvent;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopologyEventDto {
    TopologyEvent.Type type;
    List<TopologyHostDto> hosts;
    List<TopologyConnectionDto> connections;
}
