/*
 * Response body describing a failed request. It holds a key and numeric code, a message, the HTTP
 * status and a location, plus optional data and the requested input. Jackson writes the timestamp
 * as a string in the pattern given on timeStamp.
 */
package com.brarilix.planner.controllers.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Getter
@Setter
@AllArgsConstructor
public class ErrorMessage {
    /**
     * Set to the current time by every constructor except the Lombok all-args one, which takes the
     * timestamp as its first argument. The quoted Z is printed as literal text.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
    private Date timeStamp = new Date();
    private int code;
    private String key;
    private String message;
    private HttpStatus httpStatus;
    private String location;
    private Object data;
    private Object requested;

    public ErrorMessage(String key, int code, String message, HttpStatus httpStatus, String location) {
        this.key = key;
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
        this.location = location;
    }

    public ErrorMessage(String key, int code, String message, HttpStatus httpStatus, String location, Object data) {
        this(key, code, message, httpStatus, location);
        this.data = data;
    }

    public ErrorMessage(String key, int code, String message, HttpStatus httpStatus, String location, Object data, Object requested) {
        this(key, code, message, httpStatus, location);
        this.data = data;
        this.requested = requested;
    }

    public ErrorMessage() {
    }
}
