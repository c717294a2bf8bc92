package com.brarilix.suite.license.controllers;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Object to represent whether Planner is online or not.
 */
@Data
@AllArgsConstructor
public class OnlineStateDto {
    /**
     * Lombok names the accessors isOnline() and setOnline().
     */
    private boolean isOnline;
}
