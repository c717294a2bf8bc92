/*
 * Pairs an event kind with a severity and string details; the two enums fix which kinds and levels
 * exist.
 */
package com.brarilix.explorer.controllers.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event sent to the clients of the event stream.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationDto {

    private NotificationType type;
    private Severity severity;
    private List<String> details;

    /**
     * Topology operations report start, completion, cancellation and error as four separate kinds.
     */
    public enum NotificationType {
        HEARTBEAT,
        DEVICE_STATE_CHANGED,
        RELOAD_FAILED,
        NETWORK_INTERFACE_REMOVED,
        DISCOVERY_OPERATION,
        EMPTY_SCAN_RESULT_FOR_NETWORK_INTERFACE,
        TOPOLOGY_OPERATION_STARTED,
        TOPOLOGY_OPERATION_COMPLETED,
        TOPOLOGY_OPERATION_CANCELED,
        TOPOLOGY_OPERATION_ERROR
    }

    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }
}
