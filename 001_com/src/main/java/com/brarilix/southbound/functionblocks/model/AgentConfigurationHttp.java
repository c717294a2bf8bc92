package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The device's management API over HTTP (secured: HTTPS, pinned to the fingerprint once known).
 */
@Getter
@Setter
public class AgentConfigurationHttp extends AgentConfiguration {

  private Type type;
  private boolean secured;
  private int port;
  /**
   * In ms.
   */
  private long timeout;
  private String fingerprint;
  private String username;
  private String password;

  public AgentConfigurationHttp(UUID deviceId, Type type, boolean secured, InetAddress inetAddress, int port, long timeout) {
    super(deviceId, inetAddress);
    this.type = type;
    this.secured = secured;
    this.port = port;
    this.timeout = timeout;
  }

  public AgentConfigurationHttp(AgentConfigurationHttp other) {
    this(other.getDeviceId(), other.type, other.secured, other.getInetAddress(), other.port, other.timeout);
    this.fingerprint = other.fingerprint;
    this.username = other.username;
    this.password = other.password;
  }

  public void setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * The kind of web interface; its path is where the certificate probe goes.
   */
  @Getter
  public enum Type {
    JSON_RPC("/json_rpc"), MOPS("/mops_data"), PLAIN("/");

    private final String path;

    Type(String path) {
      this.path = path;
    }
  }
}
