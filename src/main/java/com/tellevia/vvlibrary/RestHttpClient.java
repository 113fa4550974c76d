/*
 * Sends a POST request to a web method named by the caller and turns the XML reply into a
 * RestResponseObject, either as a URL-encoded form or as a multipart upload with audio. Both
 * methods follow the same path: they build a client with 10-second connect and read timeouts and
 * register the account credentials for the fixed host on port 443. They then add the same
 * credentials to the request body, execute the request, read the whole entity as a string and feed
 * it to a SAX reader whose content handler is RestResponseHandler. The base URL, username and
 * password all come from the shared ViGoLibrary instance, so it must be configured before either
 * call. Any exception, or a reply without an entity, yields null, and the client is shut down
 * after its single request.
 */
package com.tellevia.vvlibrary;

import android.util.Log;

import com.tellevia.http.HttpMultipartMode;
import com.tellevia.http.MultipartEntity;
import com.tellevia.http.content.InputStreamBody;
import com.tellevia.http.content.StringBody;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class RestHttpClient
{
	
	/**
	 * Log tag for the request, response and failure messages below.
	 */
	private static final String TAG = "RestHttpClient";
		
	/**
	 * 
	 * @param name  - Rest method name (i.e "GetClaimantId") 
	 * @param nvps - Rest method POST variables
	 * @return the parsed response, or null if the call failed
	 */
	@SuppressWarnings("deprecation")	
	public static RestResponseObject callAPIMethod(String name, List <NameValuePair> nvps)
	{
		// Connection timeout in milliseconds: 10000 means 10 seconds to establish the connection.
		HttpParams params = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);						
		// A fresh client per call; the finally block shuts it down, so it is never reused across
		// calls.
		RestHttpTlsClient httpclient = new RestHttpTlsClient(params);
		RestResponseObject respObj = null;
		
		try
		{			
		    // Disables Expect: 100-continue, so the body is sent with the headers instead of
		    // waiting for an interim response from the server.
		    HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
			// API Auth via http credentials
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope("dev.speechauth.example", 443), 
					new UsernamePasswordCredentials(ViGoLibrary.getInstance().getUsername(), ViGoLibrary.getInstance().getPassword()));	
			
			// Nothing is inserted between base URL and name, so the base must end with its
			// separator: a base ending in "/" plus "GetClaimantId" gives ".../GetClaimantId.ashx".
			HttpPost httpPost = new HttpPost(ViGoLibrary.getInstance().getURL() + name + ".ashx");
			// The caller's list is modified in place, so it must be modifiable (otherwise add
			// throws, the exception is caught and null is returned), and passing the same list
			// twice sends the credentials twice.
			nvps.add(new BasicNameValuePair("username", ViGoLibrary.getInstance().getUsername()));
			nvps.add(new BasicNameValuePair("password", ViGoLibrary.getInstance().getPassword()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                        // The password pair is added last, so the regex runs from it to the
                        // closing bracket: "[a=1, username=u, password=p]" is logged as "[a=1,
                        // username=u, password=...]".
                        Log.i(TAG, "Call to " + ViGoLibrary.getInstance().getURL() + name + ".ashx with params " + nvps.toString().replaceFirst(", password=.*]", ", password=...]"));
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// With no entity, respObj stays null and the caller sees the same null as for a
			// failure.
			if(entity != null)
			{											
				// xml response parsing
				String xmlStringResponse = EntityUtils.toString(entity); 
				// The body is already held in the string; this releases the underlying stream.
				entity.consumeContent();
			
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser(); 
			    XMLReader xr = sp.getXMLReader();
			    RestResponseHandler xmlHandler = new RestResponseHandler();
			    xr.setContentHandler(xmlHandler);
			    // never resolve external entities
			    xr.setEntityResolver(new EntityResolver() {
			        // Supplying empty content for every external reference lets parsing continue
			        // without any lookup.
			        public InputSource resolveEntity(String publicId, String systemId) {
			            return new InputSource(new StringReader(""));
			        }
			    });
                            Log.i(TAG, "Response " + xmlStringResponse);
			    // The string is re-encoded with the platform default charset before the parser
			    // reads it.
			    ByteArrayInputStream is = new ByteArrayInputStream(xmlStringResponse.getBytes());
			    xr.parse(new InputSource(is));

			    // The handler has built its result during parse; it is read only after parse
			    // returns normally.
			    respObj =  xmlHandler.getResponseXML();												
			}
		} catch (Exception e) {
                        // Network errors, timeouts, parser setup errors and malformed XML all end
                        // here; the finally block still runs before null is returned.
                        Log.d(TAG, "Web method call failed " + e.toString());
			return null;
		} 
		finally
		{
			// Runs on both return paths and releases the client's connections.
			httpclient.getConnectionManager().shutdown();	
		}		
		return respObj;
	}

	/**
	 * Same flow as callAPIMethod, but the body is multipart: username, password, dialogue id,
	 * prompt and format as text parts, plus the audio bytes as a file part named by
	 * postVariableName.
	 */
	@SuppressWarnings("deprecation")	
	public static RestResponseObject CallMultiPartMethod(String name, String dialogueId, String promptHint, String format, String postVariableName, byte[] audioContent, String mime)
	{
		HttpParams params = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);		
		RestHttpTlsClient httpclient = new RestHttpTlsClient(params);		
		RestResponseObject respObj = null;		
	    HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
	    // A null audioContent throws here, outside the try, so the exception reaches the caller
	    // instead of becoming null.
	    InputStream inStream = new ByteArrayInputStream(audioContent);
		try
		{			
			// API Auth via http credentials
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope("dev.speechauth.example", 443), 
					new UsernamePasswordCredentials(ViGoLibrary.getInstance().getUsername(), ViGoLibrary.getInstance().getPassword()));	
			
			HttpPost httpPost = new HttpPost(ViGoLibrary.getInstance().getURL() + name + ".ashx");

			// The STRICT mode is passed to the multipart entity.
			MultipartEntity multiEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			multiEntity.addPart("username", new StringBody(ViGoLibrary.getInstance().getUsername())); 
			multiEntity.addPart("password", new StringBody(ViGoLibrary.getInstance().getPassword())); 
			multiEntity.addPart("dialogue_id", new StringBody(dialogueId)); 
			// Only the prompt is given an explicit UTF-8 charset; the other text parts use
			// whatever the one-argument StringBody constructor applies.
			multiEntity.addPart("prompt", new StringBody(promptHint, Charset.forName("UTF-8"))); 
			multiEntity.addPart("format", new StringBody(format));
			// The file name is the part name plus ".wav", e.g. "voice" gives "voice.wav", sent
			// with the caller's mime type; the stream is read when the entity is written.
			multiEntity.addPart(postVariableName, new InputStreamBody(inStream, postVariableName + ".wav", mime));

			httpPost.setEntity(multiEntity);
			// Unlike callAPIMethod, the request is not logged before execution.
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if(entity != null)
			{											
				// xml response parsing
				String xmlStringResponse = EntityUtils.toString(entity); 
				entity.consumeContent();
			
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser(); 
			    XMLReader xr = sp.getXMLReader();
			    RestResponseHandler xmlHandler = new RestResponseHandler();
			    xr.setContentHandler(xmlHandler);
			    // never resolve external entities
			    xr.setEntityResolver(new EntityResolver() {
			        public InputSource resolveEntity(String publicId, String systemId) {
			            return new InputSource(new StringReader(""));
			        }
			    });
                            Log.i(TAG, "Response " + xmlStringResponse);
			    ByteArrayInputStream is = new ByteArrayInputStream(xmlStringResponse.getBytes());
			    xr.parse(new InputSource(is));
			    // As in callAPIMethod, the result is null unless parsing completed.
			    respObj =  xmlHandler.getResponseXML();												
			}
		} catch (Exception e) {
                        Log.d(TAG, "Web method call failed " + e.toString());
			return null;
		} 
		finally
		{
			httpclient.getConnectionManager().shutdown();	
		}		
		return respObj;
	}	
}
