/*
 * Holds a text field part whose text is encoded once in the constructor with the given charset,
 * US-ASCII by default. writeTo sends those bytes unchanged, and the part has no filename.
 */
package com.tellevia.http.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringBody implements ContentBody {
	
    private final byte[] content;
    private final Charset charset;
	
    public StringBody(String text, Charset charset) {
        // Characters the charset can't map are replaced with the charset's default replacement
        // bytes, as String.getBytes(Charset) does.
        this.content = text.getBytes(charset);
        this.charset = charset;
    }
	
    public StringBody(String text) {
        this(text, Charset.forName("US-ASCII"));
    }
	
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
	
    public String getFilename() {
        return null;
    }
	
    public String getMimeType() {
        return "text/plain";
    }
	
    public String getCharset() {
        return charset.name();
    }
	
    public String getTransferEncoding() {
        return "8bit";
    }

}
