package com.brarilix.planner.controllers.model.subnet;

import java.util.UUID;

/**
 * The gateway device of a subnet and its host part.
 */
public record GatewayDto(UUID id, String address) {
}
