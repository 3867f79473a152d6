/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.util.dom4j;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public final class DOM4jUtils {
    private DOM4jUtils() {
    }

    public static Document createDocumentWithRootElement(final String name) {
        return DocumentHelper.createDocument(DocumentHelper.createElement(name));
    }
}
