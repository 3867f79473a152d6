/*
 * Stand-in for the edtFTPj/PRO SCP library, a commercial library that is not served here:
 * only what the SCP adapter calls. It cannot validate a licence key, so connect() always refuses.
 */
package com.enterprisedt.util.license;

public final class License {
    private static String owner;

    private License() {
    }

    public static void setLicenseDetails(final String licenseOwner, final String licenseKey) {
        owner = licenseOwner;
    }

    public static String getOwner() {
        return owner;
    }
}
