package com.brarilix.explorer.controllers;

/**
 * Marker interface for the controllers package.
 */
public interface ControllerMarker {
}
