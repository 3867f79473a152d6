/*
 * Stand-in for the edtFTPj/PRO SCP library, a commercial library that is not served here:
 * only what the SCP adapter calls. It cannot validate a licence key, so connect() always refuses.
 */
package com.enterprisedt.util.proxy;

/**
 * The proxy that the client connects through.
 */
public class ProxySettings {
    private ProxyType proxyType;
    private String proxyAddress;
    private String publicProxyAddress;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public void setProxyType(final ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public void setProxyAddress(final String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public void setPublicProxyAddress(final String publicProxyAddress) {
        this.publicProxyAddress = publicProxyAddress;
    }

    public void setProxyPort(final int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUserName(final String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
