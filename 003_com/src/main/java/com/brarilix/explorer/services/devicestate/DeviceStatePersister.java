/*
 * Maps each Device to a statefulj State through its DeviceState field. getCurrent looks up the
 * State registered for the device's current enum value, and setCurrent writes the next State's
 * name back as the enum, but only if the device still holds the expected current state.
 */
package com.brarilix.explorer.services.devicestate;

import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceState;

import java.util.Collection;
import java.util.Map;

import org.statefulj.fsm.Persister;
import org.statefulj.fsm.StaleStateException;
import org.statefulj.fsm.model.State;

/**
 * Persister used by state machine to save state.
 */
class DeviceStatePersister implements Persister<Device> {
    private Map<DeviceState, State<Device>> states;
    private State<Device> startState;

    public DeviceStatePersister(final Map<DeviceState, State<Device>> states, final State<Device> startState) {
        this.states = states;
        this.startState = startState;
    }

    @Override
    public State<Device> getCurrent(Device device) {
        return states.get(device.getState());
    }

    @Override
    public void setCurrent(Device device, State<Device> current, State<Device> next) throws StaleStateException {
        // Locking on the device makes the compare and the write one step against other transitions
        // on the same device. A mismatch throws StaleStateException, and valueOf requires each
        // State name to equal a DeviceState constant name.
        synchronized (device) {
            if (!device.getState().name().equals(current.getName())) {
                throw new StaleStateException();
            }

            device.setState(DeviceState.valueOf(next.getName()));
        }
    }

    public void setStates(Collection<State<Device>> states) {
        // TODO: Not yet implemented
    }

    public void setStartState(State<Device> startState) {
        // TODO: Not yet implemented
    }
}
