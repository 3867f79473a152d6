/*
 * Stand-in for the edtFTPj/PRO SCP library, a commercial library that is not served here:
 * only what the SCP adapter calls. It cannot validate a licence key, so connect() always refuses.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.IOException;

/**
 * An SCP client. The licence that the caller set is checked on connect; a key cannot be validated here,
 * so the check always fails and no transfer takes place.
 */
public class SCPClient {
    private final ProxySettings proxySettings = new ProxySettings();
    private final HostValidator validator = new HostValidator();
    private String remoteHost;
    private int remotePort = 22;
    private String privateKeyFile;
    private String userName;
    private String password;
    private int timeout;

    public void setRemoteHost(final String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(final int remotePort) {
        this.remotePort = remotePort;
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    public HostValidator getValidator() {
        return validator;
    }

    public void setAuthentication(final String userName, final String password) {
        setAuthentication(null, userName, password);
    }

    public void setAuthentication(final String privateKeyFile, final String userName, final String password) {
        this.privateKeyFile = privateKeyFile;
        this.userName = userName;
        this.password = password;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * @throws IOException always: the licence key cannot be validated
     */
    public void connect() throws IOException {
        throw new IOException("edtFTPj/PRO licence of '" + License.getOwner() + "' is not valid: cannot connect to "
                + remoteHost + ":" + remotePort);
    }

    public void put(final String localPath, final String remotePath) throws IOException {
        checkConnected();
    }

    public void get(final String localPath, final String remotePath) throws IOException {
        checkConnected();
    }

    public void quit() throws IOException {
        checkConnected();
    }

    /**
     * @throws IOException always: connect() never succeeds, so there is no connection
     */
    private void checkConnected() throws IOException {
        throw new IOException("Not connected");
    }
}
