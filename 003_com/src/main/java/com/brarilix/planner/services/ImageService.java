/*
 * Declares create, lookup, update and delete operations on image DTOs keyed by UUID, plus a setter
 * and getter for an ImageLayer.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.image.ImageDto;
import com.brarilix.planner.model.base.image.ImageLayer;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface ImageService {
	public ImageDto create(ImageDto imageDto);

	public Optional<ImageDto> findImageById(UUID imageId);

	public Collection<ImageDto> findAllImages();

	public void deleteById(UUID imageId);

	/**
	 * Bulk counterpart of deleteById; because it takes a Set, the same id cannot be passed twice.
	 */
	public void deleteByIds(Set<UUID> ids);

	public ImageDto update(ImageDto imageDto);

	public void setDefaultImageLayer(ImageLayer imageLayer);

	public ImageLayer getImageLayer();
}
