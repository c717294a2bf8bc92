package com.brarilix.planner.controllers;

/**
 * Marker interface for controllers.
 */
public interface ControllerMarker
{

}
