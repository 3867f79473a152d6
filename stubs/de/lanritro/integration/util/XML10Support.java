/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.util;

public final class XML10Support {
    private XML10Support() {
    }

    /**
     * Drops the characters that XML 1.0 does not allow in a document.
     */
    public static String filterToValidXmlString(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        value.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000).forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
