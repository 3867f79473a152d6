/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class X4DocumentFactory {
    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(final String content, final String encoding, final String mimeType) {
        final String charset = encoding == null ? "UTF-8" : encoding;
        return new X4Document(content.getBytes(Charset.forName(charset)), charset, mimeType);
    }

    public static X4Document createX4Document(final byte[] content, final String encoding, final String mimeType) {
        return new X4Document(content, encoding, mimeType);
    }

    public static X4Document createX4Document(final Document document) {
        return createX4Document(document, "UTF-8", "text/xml");
    }

    public static X4Document createX4Document(final Document document, final String encoding, final String mimeType) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final OutputFormat format = new OutputFormat();
        format.setEncoding(encoding);
        try {
            final XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            throw new X4DocumentException(e.getMessage(), e);
        }
        return new X4Document(out.toByteArray(), encoding, mimeType);
    }

    /**
     * @return an error document that names the exception and its message
     */
    public static X4Document createX4Document(final Exception exception) {
        final Element error = DocumentHelper.createElement("error");
        error.addAttribute("exception", exception.getClass().getName());
        error.setText(String.valueOf(exception.getMessage()));
        return createX4Document(DocumentHelper.createDocument(error));
    }
}
