/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.adapter.core;

/**
 * The outcome of one adapter run; it starts OK and the adapter sets it.
 */
public class Status {
    private String status = "OK";

    public void setOk() {
        status = "OK";
    }

    public void setError() {
        status = "ERROR";
    }

    public void setTimeoutExceed() {
        status = "TIMEOUT";
    }

    public boolean isOk() {
        return "OK".equals(status);
    }

    public boolean isError() {
        return "ERROR".equals(status);
    }

    public boolean isTimeoutExceed() {
        return "TIMEOUT".equals(status);
    }

    public String getStatus() {
        return status;
    }
}
