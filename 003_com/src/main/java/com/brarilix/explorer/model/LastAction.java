/*
 * Records a user action, its result and its completion timestamp; EMPTY stands for no action, with
 * null fields and timestamp zero.
 */
package com.brarilix.explorer.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LastAction {

    public static final LastAction EMPTY = new LastAction(null, null, 0);

    public enum Result {
        OK,
        RUNNING,
        FAILED,
    }

    private UserAction userAction;

    private Result result;

    private long completionTimestamp;

}
