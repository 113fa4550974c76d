/*
 * Wraps an input stream as a file part. writeTo copies it in 4096-byte chunks until the end of the
 * stream and then closes it, so it can be written only once. The part reports no charset and
 * binary transfer encoding.
 */
package com.tellevia.http.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamBody implements ContentBody {
	
    private final InputStream in;
    private final String filename;
    private final String mimeType;
	
    public InputStreamBody(InputStream in, String filename, String mimeType) {
        this.in = in;
        this.filename = filename;
        this.mimeType = mimeType;
    }
	
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The stream is closed only after a full copy; if a read or write throws, it stays open.
        in.close();
    }
	
    public String getFilename() {
        return filename;
    }
	
    public String getMimeType() {
        return mimeType;
    }
	
    public String getCharset() {
        return null;
    }
	
    public String getTransferEncoding() {
        return "binary";
    }

}
