package com.brarilix.suite.license.controllers.model;

/**
 * Received from the activation server; none of its content is read.
 */
public class MarketGroupDto {
}
