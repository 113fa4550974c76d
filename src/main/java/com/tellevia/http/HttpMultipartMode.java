/*
 * Lists the two multipart encoding modes a multipart entity can be built in; RestHttpClient uses
 * STRICT.
 */
package com.tellevia.http;

public enum HttpMultipartMode {
	STRICT, 
	BROWSER_COMPATIBLE
}
