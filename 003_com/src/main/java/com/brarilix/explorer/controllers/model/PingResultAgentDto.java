/*
 * Holds one ping result: the pinged address, whether it answered, and the reply delay.
 */
package com.brarilix.explorer.controllers.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PingResultAgentDto {

	private String ipAddress;
	private boolean alive;
	private int replyDelay;
}
