/*
 * Stand-in for the edtFTPj/PRO SCP library, a commercial library that is not served here:
 * only what the SCP adapter calls. It cannot validate a licence key, so connect() always refuses.
 */
package com.enterprisedt.net.ftp.ssh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the server's host key against the known hosts.
 */
public class HostValidator {
    private final List<String> knownHosts = new ArrayList<>();
    private boolean hostValidationEnabled = true;

    /**
     * Reads the known hosts file: one host and its public key a line.
     */
    public void loadKnownHosts(final String fileName) throws IOException {
        for (final String line : Files.readAllLines(Path.of(fileName))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                knownHosts.add(line.trim());
            }
        }
    }

    public void setHostValidationEnabled(final boolean hostValidationEnabled) {
        this.hostValidationEnabled = hostValidationEnabled;
    }
}
