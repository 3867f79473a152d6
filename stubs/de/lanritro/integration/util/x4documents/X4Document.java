/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * A document that flows between adapters: its bytes, their encoding and their MIME type.
 */
public class X4Document {
    private final byte[] content;
    private final String encoding;
    private final String mimeType;

    public X4Document(final byte[] content, final String encoding, final String mimeType) {
        this.content = content;
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.mimeType = mimeType;
    }

    public String getAsString() {
        return new String(content, Charset.forName(encoding));
    }

    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content);
    }

    /**
     * @return the bytes parsed as an XML document
     * @throws X4DocumentException if the bytes are not XML
     */
    public Document getAsDocument() {
        try {
            return new SAXReader().read(getAsInputStream());
        } catch (DocumentException e) {
            throw new X4DocumentException("The document is not XML: " + e.getMessage(), e);
        }
    }
}
