/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.util.x4documents;

public class X4DocumentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public X4DocumentException(final String message) {
        super(message);
    }

    public X4DocumentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
