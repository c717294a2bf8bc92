/*
 * Copies one ICMP answer into a ping result: the address as text, whether the host answered, and
 * the reply delay.
 */
package com.brarilix.southbound.discovery.ping;

import com.brarilix.southbound.discovery.ResultAgent;
import com.brarilix.southbound.gateway.protocol.icmp.IcmpResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PingResultAgent extends ResultAgent {

  private String ipAddress;
  private boolean alive;
  /**
   * Reply time in ms.
   */
  private int replyDelay;

  public PingResultAgent(IcmpResponse response) {
    // A response without an address leaves ipAddress null instead of failing; otherwise
    // getHostAddress gives the literal address text.
    this.ipAddress = response.getIpAddress() == null ? null : response.getIpAddress().getHostAddress();
    this.alive = response.isAlive();
    this.replyDelay = response.getReplyDelay();
  }
}
