/*
 * Manages device images as DTOs, storing them in a replaceable ImageLayer and converting with
 * ImageMapper in both directions. Deletion first asks TopologyService whether any device or group
 * still references the image, and removes it only if none does. All operations act on whichever
 * layer is current, so setDefaultImageLayer changes where later calls read and write.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.image.ImageDto;
import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.model.base.image.Image;
import com.brarilix.planner.model.base.image.ImageLayer;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.services.ImageService;
import com.brarilix.planner.services.TopologyService;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageServiceImpl implements ImageService {
	
	@Autowired
	private ImageMapper imageMapper;
	
	@Autowired
	private TopologyService topologyService;

	/**
	 * Starts as a fresh, empty layer held by this service instance; setDefaultImageLayer can swap
	 * in another one.
	 */
	private ImageLayer imageLayer = new ImageLayer();
	
	@Override
	public ImageDto create(ImageDto imageDto) {
		Image image = imageMapper.toImage(imageDto);
		// Only create assigns a random id when none is given; update passes the mapped image on as
		// it is.
		if (image.getId() == null) {
			image.setId(UUID.randomUUID());
		}
		return imageMapper.toImageDto(imageLayer.create(image));
	}

	@Override
	public Optional<ImageDto> findImageById(UUID id) {
		return imageLayer.findImageById(id).map(imageMapper::toImageDto);
	}

	@Override
	public Collection<ImageDto> findAllImages() {
		return imageLayer.findAllImages().stream().map(imageMapper::toImageDto).toList();
	}

	@Override
	public void deleteById(UUID id) {
		// An image still referenced by any device imageId or by any group image is silently kept,
		// and nothing tells the caller. The null filters keep equals from being called on a
		// missing reference.
		Collection<Device> devices = topologyService.findAllDevices();
		boolean usedDevice = devices.stream()
				.filter(d -> d.getImageId() != null)
				.anyMatch(d -> d.getImageId().equals(id));

		Collection<Group> groups = topologyService.getGroups();
		boolean usedGroup = groups.stream()
				.filter(d -> d.getImage() != null)
				.anyMatch(d -> d.getImage().equals(id));
		
		if(!usedDevice && !usedGroup) {
			imageLayer.deleteById(id);
		}
	}

	@Override
	public void deleteByIds(Set<UUID> ids) {
		// Each id is checked on its own, so referenced images stay while the unreferenced ones in
		// the same set are deleted.
		ids.stream().forEach(this::deleteById);
	}

	@Override
	public ImageDto update(ImageDto imageDto) {
		Image image = imageMapper.toImage(imageDto);
		return imageMapper.toImageDto(imageLayer.update(image));
	}

	@Override
	public void setDefaultImageLayer(ImageLayer imageLayer) {
		this.imageLayer = imageLayer;
	}

	@Override
	public ImageLayer getImageLayer() {
		return this.imageLayer;
	}
}
