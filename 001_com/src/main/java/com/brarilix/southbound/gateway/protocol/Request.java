package com.brarilix.southbound.gateway.protocol;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Root of the hierarchy of possible requests. The protocol each request reports is its JSON type
 * id, resolved by {@link RequestIdResolver}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocol")
@JsonTypeIdResolver(RequestIdResolver.class)
@Data
@NoArgsConstructor
public abstract class Request implements Serializable {
  // A fresh id per request, because handlers key their fingerprint pins by it.
  private UUID id = UUID.randomUUID();

  public abstract String getProtocol();
}
