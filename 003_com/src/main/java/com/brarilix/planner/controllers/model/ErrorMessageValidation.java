/*
 * Validation error response that adds a list of per-field failures to the general error body.
 * Build it with the five-argument constructor, then call addFieldError once for each rejected
 * field. The list starts empty and only grows.
 */
package com.brarilix.planner.controllers.model;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Getter
@NoArgsConstructor
public class ErrorMessageValidation extends ErrorMessage {
    /**
     * Final and without a setter, so entries are added through addFieldError or through the list
     * that the getter returns.
     */
    final List<FieldError> fields = Lists.newArrayList();

    public ErrorMessageValidation(String key, int code, String message, HttpStatus httpStatus, String location) {
        super(key, code, message, httpStatus, location);
    }

    public void addFieldError(Object value, String object, String field, String msg, String msgKey) {
        fields.add(new FieldError(value, object, field, msg, msgKey));
    }

    @AllArgsConstructor
    @Getter
    @Setter
    public static class FieldError {
        private Object value;
        private String object;
        private String field;
        private String msg;
        private String msgKey;
    }
}
