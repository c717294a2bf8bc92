/*
 * Opens a server-sent event stream at /events that relays NotificationService's flux to the
 * client, under the MODULE_DISCOVERY authority.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.services.NotificationService;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@PreAuthorize("hasAuthority('MODULE_DISCOVERY')")
@RestController
public class NotificationController {

    @Autowired
    private NotificationService notificationService;

    @GetMapping(path = "/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<NotificationDto> createEventConnection() {

        // The flux is obtained first. About 100 ms later, a HEARTBEAT notification with INFO
        // severity and an empty list is pushed through notify. Whether this client receives it
        // depends on how the service's flux delivers events.
        Flux<NotificationDto> flux =  notificationService.getFlux();

        // trigger an event to establish a connection
        Mono.delay(Duration.ofMillis(100)).map(l -> new NotificationDto(NotificationDto.NotificationType.HEARTBEAT, NotificationDto.Severity.INFO, List.of()))
                .subscribe(notificationService::notify);

        // The heartbeat subscription is independent of the returned flux, so it still fires if the
        // client disconnects before the delay ends.
        return flux;
    }

}
