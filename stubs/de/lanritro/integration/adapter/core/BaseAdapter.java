/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

/**
 * Base of the adapters that take the project explorer on init.
 */
public abstract class BaseAdapter implements Adapter {
    @Override
    public void init(final Status status, final long actionId) throws AdapterException {
        init(status, actionId, new ProjectExplorer());
    }

    public void init(final Status status, final long actionId, final ProjectExplorer projectExplorer) throws AdapterException {
    }

    @Override
    public void cleanup() throws AdapterException {
    }
}
