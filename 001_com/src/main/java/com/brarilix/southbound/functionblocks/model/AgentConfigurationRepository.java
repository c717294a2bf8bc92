/*
 * Keeps each device's agent configurations in memory, keyed by device id, with at most one entry
 * per concrete class. save swaps in a whole configuration, while the update methods change fields
 * of the stored objects in place through a snapshot list.
 */
package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * In-memory store of the agent configurations, at most one of each class per device.
 */
@Component
public class AgentConfigurationRepository {

  private final Map<UUID, List<AgentConfiguration>> configurations = new ConcurrentHashMap<>();

  /**
   * Returns an unmodifiable snapshot, empty for an unknown device; it holds the stored objects
   * themselves, so setters called on them change the store.
   */
  public List<AgentConfiguration> findAllAgentConfigurationByDeviceId(UUID deviceId) {
    return List.copyOf(configurations.getOrDefault(deviceId, List.of()));
  }

  /**
   * Replaces the device's configuration of the same class.
   */
  public void save(AgentConfiguration configuration) {
    // compute runs atomically per key, so two saves for one device do not lose each other's
    // entries.
    configurations.compute(configuration.getDeviceId(), (id, list) -> {
      List<AgentConfiguration> result = list == null ? new CopyOnWriteArrayList<>() : list;
      // Matches on the exact class, not instanceof: saving an AgentConfigurationHttp to a device
      // holding Http and HiDiscovery entries replaces only the Http one.
      result.removeIf(c -> c.getClass().equals(configuration.getClass()));
      result.add(configuration);
      return result;
    });
  }

  public void updateIp(UUID deviceId, InetAddress inetAddress) {
    findAllAgentConfigurationByDeviceId(deviceId).forEach(c -> c.setInetAddress(inetAddress));
  }

  public void updateFingerprintSecuredAndPort(UUID deviceId, String fingerprint, boolean secured, int port) {
    httpConfigurations(deviceId).forEach(c -> {
      c.setFingerprint(fingerprint);
      c.setSecured(secured);
      c.setPort(port);
    });
  }

  public void updateCredentials(UUID deviceId, String username, String password) {
    httpConfigurations(deviceId).forEach(c -> c.setCredentials(username, password));
  }

  private List<AgentConfigurationHttp> httpConfigurations(UUID deviceId) {
    return findAllAgentConfigurationByDeviceId(deviceId).stream()
        .filter(AgentConfigurationHttp.class::isInstance)
        .map(AgentConfigurationHttp.class::cast)
        .toList();
  }
}
