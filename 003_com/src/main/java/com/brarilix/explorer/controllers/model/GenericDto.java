package com.brarilix.explorer.controllers.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wraps a single value, so that it travels as a JSON object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GenericDto<T> {

    T value;
}
