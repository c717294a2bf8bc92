/*
 * Models a link between two device interfaces and adds an optional name and optional port details
 * for each end to the source, destination and identity that Link holds. Callers pick an end by its
 * device id: getPortInfo, setPortInfo and getOppositeDevice check the source device first and the
 * destination device second. So when both ends sit on one device, only the source port is
 * reachable by id. The static helpers turn speed and medium entries of a characteristic map into
 * typed values.
 */
package com.brarilix.planner.model.base.topology;

import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.Link;
import com.brarilix.planner.model.base.Network;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

public class Connection extends Link<Interface> {
    public Connection(Network network, Interface src, Interface dest,
                      @Nullable String name,
                      @Nullable PortInfo srcPort,
                      @Nullable PortInfo destPort
    ) {
        super(network, src, dest);
        this.name = name;
        this.sourcePort = srcPort;
        this.targetPort = destPort;
    }

    public Connection(Interface src, Interface dest,
                      @Nullable String name,
                      @Nullable PortInfo srcPort,
                      @Nullable PortInfo destPort
    ) {
        super(null, src, dest);
        this.name = name;
        this.sourcePort = srcPort;
        this.targetPort = destPort;
    }

    /**
     * The id is assigned after the Link constructor runs, so the given id is the one kept; the
     * network stays null.
     */
    public Connection(UUID id, Interface src, Interface dest,
                      @Nullable String name,
                      @Nullable PortInfo srcPort,
                      @Nullable PortInfo destPort
    ) {
        super(null, src, dest);
        this.name = name;
        this.id = id;
        this.sourcePort = srcPort;
        this.targetPort = destPort;
    }


    /**
     * Leaves both ends null, so the device lookups below fail until source and destination are
     * set.
     */
    public Connection() {

    }

    /**
     * Compares through Device.equals, so a null argument matches only an end that has no device.
     */
    public boolean hasDevice(Device d) {
        return Objects.equals(getSourceDevice(), d) || Objects.equals(getDestinationDevice(), d);
    }

    /**
     * Unlike the Device overload, this calls getId on the end devices, so both ends need a device
     * whose id is set.
     */
    public boolean hasDevice(UUID deviceId) {
        return this.getSourceDevice().getId().equals(deviceId) || this.getDestinationDevice()
                                                                      .getId()
                                                                      .equals(deviceId);
    }

    /**
     * Stream.of evaluates both arguments first, so a missing interface, device or type on either
     * end throws IllegalStateException even when the other end is an endpoint.
     */
    public boolean hasEndpoint() {
        return Stream.of(Optional.ofNullable(this.source)
                                 .map(Interface::getNode)
                                 .map(Device::getDeviceType)
                                 .orElseThrow(() -> new IllegalStateException(
                                         "Source Device not present or no type available")),
                         Optional.ofNullable(this.destination)
                                 .map(Interface::getNode)
                                 .map(Device::getDeviceType)
                                 .orElseThrow(() -> new IllegalStateException(
                                         "Destination Device not present or no type available"))
                     )
                     .anyMatch(t -> t == DeviceType.ENDPOINT);
    }

    /**
     * An id matching both ends yields sourcePort; an id on neither end, or an unset port, yields
     * empty.
     */
    public Optional<PortInfo> getPortInfo(UUID id) {
        if (Objects.equals(getSourceDevice().getId(), id)) {
            return Optional.ofNullable(sourcePort);
        } else if (Objects.equals(getDestinationDevice().getId(), id)) {
            return Optional.ofNullable(targetPort);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Matches ids in the same order as getPortInfo; an unknown id throws instead of being ignored,
     * and a null portInfo clears that end.
     */
    public void setPortInfo(UUID id, PortInfo portInfo) {
        if (Objects.equals(getSourceDevice().getId(), id)) {
            this.sourcePort = portInfo;
        } else if (Objects.equals(getDestinationDevice().getId(), id)) {
            this.targetPort = portInfo;
        } else {
            throw new IllegalStateException("Unknown device id to set port info");
        }
    }

    public Optional<Device> getOppositeDevice(UUID id) {
        final var sourceId = source.getNode().getId();
        final var destinationId = destination.getNode().getId();

        // An id on neither end gives empty; both ends may sit on the same device.
        if (!Objects.equals(sourceId, id) && !Objects.equals(destinationId, id)) {
            return Optional.empty();
        }

        // When both ends sit on this device, this returns the destination's node, which is the
        // same device.
        if (Objects.equals(sourceId, id)) {
            return Optional.ofNullable(destination.getNode());
        } else if (Objects.equals(destinationId, id)) {
            return Optional.of(source.getNode());
        }

        return Optional.empty();
    }

    /**
     * A missing or null value gives empty; any other value is matched by its string form through
     * PortSpeed.getById, and getPortMedium does the same with the medium key.
     */
    public static Optional<PortSpeed> getPortSpeed(Map<String, Object> props) {
        return Optional.ofNullable(props.get(Characteristic.LINK_SPEED.getKey()))
                       .map(v -> Objects.toString(v, ""))
                       .flatMap(PortSpeed::getById);
    }

    public static Optional<PortMedium> getPortMedium(Map<String, Object> props) {
        return Optional.ofNullable(props.get(Characteristic.LINK_MEDIUM.getKey()))
                       .map(v -> Objects.toString(v, ""))
                       .flatMap(PortMedium::getById);
    }

    public Device getSourceDevice() {
        return super.getSource().getNode();
    }

    public Device getDestinationDevice() {
        return super.getDestination().getNode();
    }

    /**
     * Identity is Link's alone, so connections that differ only in name or ports are still equal.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "Connection(super=" + super.toString() + ", src=" + getSourceDevice() + ", dest=" + getDestinationDevice() + ")";
    }

    @Nullable
    @Getter
    @Setter
    protected String name;

    @Nullable
    @Getter
    @Setter
    protected PortInfo sourcePort;

    /**
     * Port details of the destination end, reached by id only when the destination device differs
     * from the source device.
     */
    @Nullable
    @Getter
    @Setter
    protected PortInfo targetPort;
}
