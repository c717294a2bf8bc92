package com.brarilix.planner.services;

/**
 * Marker interface used to limit Service types available for Form evaluation
 *
 * Use EnableServiceMarker annotation to mark a service so that it becomes available
 * to Form Requires expression.
 *
 */
public interface ServiceMarker {
}
