/*
 * Builds a multipart/form-data request body from named parts and streams it once to an output
 * stream. The constructor picks a random boundary and puts it in the entity's content type,
 * addPart collects parts, and writeTo emits each part between boundary lines and ends with the
 * closing boundary. The entity can't be read back as a stream and reports no length.
 */
package com.tellevia.http;

import com.tellevia.http.content.ContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * multipart/form-data entity: STRICT mode writes the content type and transfer encoding
 * of every part, BROWSER_COMPATIBLE only the content type of file parts
 */
public class MultipartEntity extends AbstractHttpEntity {
	
    private static final String BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Charset HEADER_CHARSET = Charset.forName("UTF-8");
	
    private final HttpMultipartMode mode;
    private final String boundary;
    /**
     * A LinkedHashMap keeps parts in the order added; adding a name again replaces its body but
     * keeps its first position.
     */
    private final Map<String, ContentBody> parts = new LinkedHashMap<String, ContentBody>();
	
    public MultipartEntity(HttpMultipartMode mode) {
        this.mode = mode;
        SecureRandom random = new SecureRandom();
        StringBuilder boundary = new StringBuilder();
        // Draws 30 characters uniformly from the 64-character set, so a clash with the bytes of a
        // part is unlikely.
        for (int i = 0; i < 30; i++) {
            boundary.append(BOUNDARY_CHARS.charAt(random.nextInt(BOUNDARY_CHARS.length())));
        }
        this.boundary = boundary.toString();
        setContentType("multipart/form-data; boundary=" + this.boundary);
    }
	
    public void addPart(String name, ContentBody body) {
        parts.put(name, body);
    }
	
    public boolean isRepeatable() {
        // InputStreamBody reads its stream to the end and closes it, so such a part can't be
        // written a second time.
        return false;
    }
	
    public boolean isStreaming() {
        return false;
    }
	
    // the length of a streamed part is not known: the body is sent chunked
    public long getContentLength() {
        return -1;
    }
	
    public InputStream getContent() {
        throw new UnsupportedOperationException("Multipart entity can only be written");
    }
	
    public void writeTo(OutputStream out) throws IOException {
        for (Map.Entry<String, ContentBody> part : parts.entrySet()) {
            ContentBody body = part.getValue();
            StringBuilder header = new StringBuilder("--" + boundary + "\r\n");
            header.append("Content-Disposition: form-data; name=\"" + part.getKey() + "\"");
            if (body.getFilename() != null) {
                header.append("; filename=\"" + body.getFilename() + "\"");
            }
            header.append("\r\n");
            // File parts always get a Content-Type line, while plain fields get one only in STRICT
            // mode. For example, StringBody "x" in STRICT mode gives Content-Type: text/plain;
            // charset=US-ASCII and Content-Transfer-Encoding: 8bit, and in BROWSER_COMPATIBLE mode
            // only the Content-Disposition line.
            if (mode == HttpMultipartMode.STRICT || body.getFilename() != null) {
                header.append("Content-Type: " + body.getMimeType());
                if (body.getCharset() != null) {
                    header.append("; charset=" + body.getCharset());
                }
                header.append("\r\n");
            }
            if (mode == HttpMultipartMode.STRICT) {
                header.append("Content-Transfer-Encoding: " + body.getTransferEncoding() + "\r\n");
            }
            // The blank line ends the part's headers, and the body bytes follow directly.
            header.append("\r\n");
            out.write(header.toString().getBytes(HEADER_CHARSET));
            body.writeTo(out);
            // The CRLF after the body comes before the next delimiter, which begins with two
            // dashes.
            out.write("\r\n".getBytes(HEADER_CHARSET));
        }
        // The closing delimiter carries two trailing dashes and ends the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes(HEADER_CHARSET));
        out.flush();
    }

}
