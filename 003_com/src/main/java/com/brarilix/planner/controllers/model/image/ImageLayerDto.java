/*
 * Layer of images; as a Set, equal ImageDto entries collapse into one.
 */
package com.brarilix.planner.controllers.model.image;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ImageLayerDto {
    private UUID id;
    private Set<ImageDto> images;
}
