/*
 * Stand-in for the edtFTPj/PRO SCP library, a commercial library that is not served here:
 * only what the SCP adapter calls. It cannot validate a licence key, so connect() always refuses.
 */
package com.enterprisedt.util.proxy;

public enum ProxyType {
    HTTP, SOCKS4, SOCKS5
}
