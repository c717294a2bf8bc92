/*
 * Model-side holder for one password, without the DTO's validation rule.
 */
package com.brarilix.explorer.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Password {

    private String password;
}
