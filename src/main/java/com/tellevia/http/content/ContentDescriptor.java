package com.tellevia.http.content;

public interface ContentDescriptor {
	
    String getMimeType();
	
    // null when the content is not text
    String getCharset();
	
    String getTransferEncoding();

}
