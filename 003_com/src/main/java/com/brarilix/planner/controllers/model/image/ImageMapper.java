/*
 * Spring-injected MapStruct mapper between image DTOs and image model objects. Layers are mapped
 * in two steps. First, the abstract base methods copy everything except the images. Then the
 * default methods convert each image and attach the results: as a set on the DTO side, and as a
 * map keyed by image id on the model side.
 */
package com.brarilix.planner.controllers.model.image;

import com.google.common.base.Functions;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.image.Image;
import com.brarilix.planner.model.base.image.ImageLayer;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface ImageMapper {

    Image toImage(ImageDto imageDto);

    ImageDto toImageDto(Image image);

    Image clone(Image image);

    @Mapping(target = "images", ignore = true)
    ImageLayerDto toImageLayerBaseDto(ImageLayer layer);

    @Mapping(target = "imageMapper", ignore = true)
    @Mapping(target = "images", ignore = true)
    ImageLayer toImageLayerBase(ImageLayerDto imageLayerDto);

    @Named("toImageLayerDto")
    default ImageLayerDto toImageLayerDto(ImageLayer layer) {
        if (layer == null) {
            return null;
        }
        ImageLayerDto dto = toImageLayerBaseDto(layer);
        dto.setImages(layer.getImages().values().stream().map(this::toImageDto).collect(Collectors.toSet()));
        return dto;
    }

    default ImageLayer toImageLayer(ImageLayerDto imageLayerDto) {
        if (imageLayerDto == null) {
            return null;
        }
        // An absent image list gives an empty map. Two images with the same id make
        // Collectors.toMap throw IllegalStateException.
        ImageLayer imageLayer = toImageLayerBase(imageLayerDto);
        Map<UUID, Image> images = Optional.ofNullable(imageLayerDto.getImages())
                .stream()
                .flatMap(Collection::stream)
                .map(this::toImage)
                .collect(Collectors.toMap(BaseId::getId, Functions.identity()));
        imageLayer.setImages(images);
        return imageLayer;
    }
}
