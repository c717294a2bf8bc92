package com.brarilix.planner.controllers.model.image;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An image; content is a base64 string, optionally with a "data:" prefix.
 */
@Data
@NoArgsConstructor
public class ImageDto {
    private UUID id;
    private String content;
    private Boolean canBeEdited;
}
