/*
 * Contract for a multipart body part that writes its own bytes to an output stream and may report
 * a file name.
 */
package com.tellevia.http.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {
	
    void writeTo(OutputStream out) throws IOException;
	
    String getFilename();

}
