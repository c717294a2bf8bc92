/*
 * REST endpoints under /image that pass image reads, creates, updates and deletes straight to
 * ImageServiceImpl, which is injected as the concrete class. Create and update bodies are
 * bean-validated first.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.image.ImageDto;
import com.brarilix.planner.services.impl.ImageServiceImpl;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(path = "/image")
public class ImageController
{
	@Autowired
	ImageServiceImpl service;

	@GetMapping(path = "/{id}")
	public Optional<ImageDto> getImageById(@PathVariable("id") UUID id)
	{
		return service.findImageById(id);
	}

	@PostMapping
	public ImageDto createImage(@Valid @RequestBody ImageDto image)
	{
		return service.create(image);
	}

	@PutMapping
	public ImageDto updateImage(@Valid @RequestBody ImageDto image)
	{
		// The image to replace is decided by the body, since the mapping has no id in the path.
		return service.update(image);
	}

	@DeleteMapping(path = "/{id}")
	public void deleteImageById(@PathVariable("id") UUID id)
	{
		// The void return gives a response without a body on success.
		service.deleteById(id);
	}

}
