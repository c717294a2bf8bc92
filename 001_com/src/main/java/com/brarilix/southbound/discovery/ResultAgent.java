package com.brarilix.southbound.discovery;

/**
 * One finding of a discovery: a device that answered a scan or a ping result.
 */
public abstract class ResultAgent {
}
