/*
 * Implements that empty mapper interface without adding any methods or state.
 */
package com.brarilix.planner.controllers.model.topology;

public class LinkMapperImpl implements LinkMapper {
}
