package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.services.TopologyDiscoveryStateProvider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * States move STOPPED -> RUNNING -> CANCELING and return to STOPPED only through resetState. Every
 * read and write holds this object's lock.
 */
@Component
@Slf4j
public class TopologyDiscoveryStateProviderImpl implements TopologyDiscoveryStateProvider {

    private TopologyServiceExplImpl.State state = TopologyServiceExplImpl.State.STOPPED;

    /**
     * <p>Set complete state of topology service to start
     * @return true: if the state was set to start state (was stopped) or
     * false: if it was not stopped</p>
     */
    public boolean performDiscoveryStart() {
        // Check and set happen under one lock, so two concurrent starts cannot both succeed.
        synchronized (this) {
            if (TopologyServiceExplImpl.State.STOPPED != this.state) {
                return false;
            }
            this.state = TopologyServiceExplImpl.State.RUNNING;
            return true;
        }
    }

    /**
     * <p>Set complete state of topology service to cancel
     * @return true: if the state was set to cancel state (was running) or
     * false: if it was not running</p>
     */
    public boolean performDiscoveryCancel() {
        synchronized (this) {
            if (TopologyServiceExplImpl.State.RUNNING != this.state) {
                return false;
            }
            this.state = TopologyServiceExplImpl.State.CANCELING;
            return true;
        }
    }

    @Override
    public boolean isTopologyDiscoveryInProgress() {
        synchronized (this) {
            // CANCELING still counts as in progress until resetState runs.
            return TopologyServiceExplImpl.State.STOPPED != state;
        }
    }

    @Override
    public boolean isTopologyDiscoveryCanceled() {
        synchronized (this) {
            return TopologyServiceExplImpl.State.CANCELING == state;
        }
    }

    /**
     * The only way back to STOPPED, from either RUNNING or CANCELING.
     */
    synchronized void resetState() {
        state = TopologyServiceExplImpl.State.STOPPED;
    }
}
