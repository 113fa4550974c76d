/*
 * Feeds XML strings through a SAX reader into RestResponseHandler and checks which results and
 * status predicates the resulting RestResponseObject reports. Both well-formed answers and answers
 * with missing fields or an unexpected root element are covered.
 */
package com.tellevia.vvlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// how the server's XML answer becomes a RestResponseObject
public class RestResponseHandlerTest
{
  /**
   * The handler collects fields while the reader parses, so getResponseXML is only read after
   * parse has returned.
   */
  private static RestResponseObject parse(String xml) throws Exception
  {
    XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    RestResponseHandler handler = new RestResponseHandler();
    reader.setContentHandler(handler);
    reader.parse(new InputSource(new StringReader(xml)));
    return handler.getResponseXML();
  }

  @Test
  public void answerElementsBecomeResults() throws Exception
  {
    RestResponseObject started = parse("<?xml version=\"1.0\"?><response_info><status_code>0</status_code>"
        + "<dialogue_id>d-7</dialogue_id><prompt_hint> 12 34 </prompt_hint><dialogue_status>Started</dialogue_status>"
        + "<request_status>TooManyUnprocessedPhrases</request_status></response_info>");
    assertEquals(0, (int) started.getStatusCode());
    assertEquals("d-7", started.getResult(RestResponseObject.DIALOGUE_ID));
    // Surrounding spaces in the element text are trimmed: " 12 34 " becomes "12 34".
    assertEquals("12 34", started.getResult(RestResponseObject.PROMPT_HINT));
    assertTrue(started.isAccepted());
    // A request_status other than OK makes isRequestStatusOK false even though status_code is 0
    // and the dialogue is Started.
    assertFalse(started.isRequestStatusOK());
    assertFalse(started.isSucceeded());

    RestResponseObject failed = parse("<response_info><status_code>0</status_code><dialogue_status>Failed</dialogue_status>"
        + "<verification_decision>Reject</verification_decision><failure_reason>TooNoisy</failure_reason></response_info>");
    assertTrue(failed.isFailed());
    assertTrue(failed.isRejected());
    assertFalse(failed.isAccepted());
    // The string form lists the status code and the failure reason, each on its own line, followed
    // by a 0 line.
    assertEquals("0\nTooNoisy\n0\n", failed.toString());
  }

  @Test
  public void missingOrOutsideFieldsCountAsAbsent() throws Exception
  {
    RestResponseObject inProgress = parse("<response_info><message>DialogueAlreadyInProgress</message></response_info>");
    // Without a status_code element the status code is -1, yet the message is still read.
    assertEquals(-1, (int) inProgress.getStatusCode());
    assertTrue(inProgress.isDialogueAlreadyInProgress());
    assertFalse(inProgress.isSucceeded() || inProgress.isFailed() || inProgress.isRejected()
        || inProgress.isAccepted() || inProgress.isRequestStatusOK());

    // A status_code outside a response_info root is ignored, leaving -1.
    assertEquals(-1, (int) parse("<error><status_code>0</status_code></error>").getStatusCode());
  }
}
