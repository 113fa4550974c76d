/*
 * An Apache HttpClient with its own scheme registry, using plain sockets on port 80 for http and
 * the default SSLSocketFactory on port 443 for https. A SingleClientConnManager holds one
 * connection at a time, so the client serves one request at a time.
 */
package com.tellevia.vvlibrary;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

// http client of one REST call: https connections are TLS, with the platform's
// certificate and host name checks
@SuppressWarnings("deprecation")
class RestHttpTlsClient extends DefaultHttpClient
{
  public RestHttpTlsClient(HttpParams params)
  {
    super(params);
  }

  @Override
  protected ClientConnectionManager createClientConnectionManager()
  {
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    // DefaultHttpClient calls this the first time it needs a connection manager. The registry maps
    // each scheme name to its socket factory and default port.
    return new SingleClientConnManager(getParams(), registry);
  }
}
