/*
 * Switches signaling on or off for a device by writing a SignalingDto through the function block,
 * and remembers which device IDs were switched on so a shutdown hook can switch them off again.
 * The tracked list changes only when the returned Mono completes successfully, so callers must
 * subscribe before either the device or the list is touched.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.services.SignalingService;
import com.brarilix.southbound.functionblocks.signaling.SignalingDto;
import com.brarilix.southbound.functionblocks.signaling.SignalingFunctionBlock;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Manages and controls signaling states on devices by interacting with SignalingFunctionBlock.
 * Allows starting and stopping of signaling on individual Device or all registered devices.
 */
@Service
@Slf4j
public class SignalingServiceImpl implements SignalingService {

    private final SignalingFunctionBlock signalingFunctionBlock;
    /**
     * Shared by completion callbacks and the shutdown hook, hence synchronized. An ID can appear
     * more than once: two successful starts add it twice, and one stop removes only one copy.
     */
    private final List<UUID> signalingDevices = Collections.synchronizedList(new ArrayList<>());

    public SignalingServiceImpl(@Autowired SignalingFunctionBlock signalingFunctionBlock) {
        this.signalingFunctionBlock = signalingFunctionBlock;
    }

    @Override
    public Mono<Void> startSignaling(Device device) {
        return signalingFunctionBlock.setData(device.getId(), new SignalingDto(true))
                .doOnSuccess(v -> signalingDevices.add(device.getId()));
    }

    @Override
    public Mono<Void> stopSignaling(Device device) {
        return signalingFunctionBlock.setData(device.getId(), new SignalingDto(false))
                .doOnSuccess(v -> signalingDevices.remove(device.getId()));
    }

    @PreDestroy
    private void destroy() {
        log.info("Stop signaling on " + signalingDevices.size() + " devices");
        // Each write is blocked on in turn and any failure is swallowed, so one failing device
        // does not stop the rest from being switched off.
        signalingDevices.forEach(id -> {
            try {
                signalingFunctionBlock.setData(id, new SignalingDto(false)).block();
            } catch (Exception e) {
                //ignore
            }
        });
    }
}
