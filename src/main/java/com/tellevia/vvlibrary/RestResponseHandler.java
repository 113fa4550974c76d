/*
 * A SAX handler that stores the trimmed text of each element nested inside the RESPONSE_INFO
 * element in a RestResponseObject, keyed by element name. Text is gathered across characters
 * callbacks and cleared at every start and end tag.
 */
package com.tellevia.vvlibrary;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class RestResponseHandler extends DefaultHandler
{
  // filled from the elements inside <response_info>, one result per element
  private RestResponseObject mResponse = new RestResponseObject();
  private StringBuilder mText = new StringBuilder();
  private boolean mInResponseInfo;

  public RestResponseObject getResponseXML()
  {
    return mResponse;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    if (qName.equals(RestResponseObject.RESPONSE_INFO))
      mInResponseInfo = true;
    // Clearing here drops the whitespace between tags, so a child's text doesn't start with it.
    mText.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    mText.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    if (qName.equals(RestResponseObject.RESPONSE_INFO))
      mInResponseInfo = false;
    else if (mInResponseInfo)
      mResponse.setResult(qName, mText.toString().trim());
    mText.setLength(0);
  }
}
