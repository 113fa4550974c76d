/*
 * Checks the exact bytes MultipartEntity writes in STRICT mode for a text part and a stream part.
 * Each part gets Content-Disposition, Content-Type and Content-Transfer-Encoding headers, and the
 * random boundary is replaced by B before the comparison.
 */
package com.tellevia.http;

import static org.junit.Assert.assertEquals;

import com.tellevia.http.content.InputStreamBody;
import com.tellevia.http.content.StringBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;

public class MultipartEntityTest
{
  @Test
  public void strictModeDescribesEveryPart() throws Exception
  {
    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
    entity.addPart("prompt", new StringBody("\u00e9t\u00e9", Charset.forName("UTF-8")));
    entity.addPart("utterance", new InputStreamBody(new ByteArrayInputStream(new byte[] {0x55, (byte) 0xD3}), "utterance.wav", "audio/x-wave"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    entity.writeTo(out);
    String boundary = entity.getContentType().getValue().replace("multipart/form-data; boundary=", "");

    assertEquals("--B\r\nContent-Disposition: form-data; name=\"prompt\"\r\n"
        + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n\u00c3\u00a9t\u00c3\u00a9\r\n"
        + "--B\r\nContent-Disposition: form-data; name=\"utterance\"; filename=\"utterance.wav\"\r\n"
        + "Content-Type: audio/x-wave\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0055\u00d3\r\n--B--\r\n",
        new String(out.toByteArray(), "ISO-8859-1").replace(boundary, "B"));
  }
}
