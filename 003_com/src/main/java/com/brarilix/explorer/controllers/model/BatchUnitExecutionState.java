package com.brarilix.explorer.controllers.model;

/**
 *
 * State of a batch unit's execution.
 *
 */
public enum BatchUnitExecutionState {

    /**
     * Declaration order sets ordinal(), so reordering these changes ordinal() and compareTo
     * results.
     */
    IN_PROGRESS,
    SUCCESSFUL,
    FAILED
}
