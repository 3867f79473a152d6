/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
    private static final long serialVersionUID = 1L;
}
