/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.adapter.core;

/**
 * An adapter that the server creates, configures through its configuration bean and runs.
 */
public interface Adapter {
    void init(Status status, long actionId) throws AdapterException;

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
