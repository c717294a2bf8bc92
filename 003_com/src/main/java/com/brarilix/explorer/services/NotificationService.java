package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.NotificationDto;

import jakarta.validation.constraints.NotNull;

import reactor.core.publisher.Flux;

/**
 * Provides activity notifications.
 *
 */
public interface NotificationService {

	/**
	 * Notifies that user defined action has occurred and must be visualized.
	 *
	 * @param notificationDto notification of particular action
	 */
	void notify(@NotNull NotificationDto notificationDto);

	/**
	 * Flux that can be used to obtain new notifications.
	 *
	 * @return The notifications flux
	 */
	Flux<NotificationDto> getFlux();

}
