/*
 * Copies image and image-layer data between model and DTO field by field, with no nested mapping.
 */
package com.brarilix.planner.controllers.model.image;

import com.brarilix.planner.model.base.image.Image;
import com.brarilix.planner.model.base.image.ImageLayer;


import org.springframework.stereotype.Component;

/**
 * Written by hand in the form the mapper generator gives; also made outside Spring through
 * Mappers.getMapper, so it keeps a public no-arg constructor and no injected fields.
 */
@Component
public class ImageMapperImpl implements ImageMapper {

  @Override
  public Image toImage(ImageDto imageDto) {
    // Null in gives null out, as in every method here.
    if ( imageDto == null ) {
      return null;
    }

    Image image = new Image();

    image.setId( imageDto.getId() );
    image.setContent( imageDto.getContent() );
    image.setCanBeEdited( imageDto.getCanBeEdited() );

    return image;
  }

  @Override
  public ImageDto toImageDto(Image image) {
    if ( image == null ) {
      return null;
    }

    ImageDto imageDto = new ImageDto();

    imageDto.setId( image.getId() );
    imageDto.setContent( image.getContent() );
    imageDto.setCanBeEdited( image.getCanBeEdited() );

    return imageDto;
  }

  @Override
  public Image clone(Image image) {
    if ( image == null ) {
      return null;
    }

    // Produces a separate Image holding the same id, content and flag, so setters on the copy
    // leave the source object unchanged.
    Image image1 = new Image();

    image1.setId( image.getId() );
    image1.setContent( image.getContent() );
    image1.setCanBeEdited( image.getCanBeEdited() );

    return image1;
  }

  @Override
  public ImageLayerDto toImageLayerBaseDto(ImageLayer layer) {
    if ( layer == null ) {
      return null;
    }

    ImageLayerDto imageLayerDto = new ImageLayerDto();

    // Only the id is copied; the images set stays null on the DTO.
    imageLayerDto.setId( layer.getId() );

    return imageLayerDto;
  }

  @Override
  public ImageLayer toImageLayerBase(ImageLayerDto imageLayerDto) {
    if ( imageLayerDto == null ) {
      return null;
    }

    ImageLayer imageLayer = new ImageLayer();

    // Only the id crosses over; any images in the DTO are dropped.
    imageLayer.setId( imageLayerDto.getId() );

    return imageLayer;
  }
}
