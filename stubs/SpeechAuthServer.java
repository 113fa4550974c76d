// STAND-IN: a plain stand-in for the speech-authentication REST server, not the real one.
// It answers the library's calls on 127.0.0.1 in the server's XML format, checks the username
// and password fields of every call and keeps claimants and dialogues in memory.
// Start it with: java stubs/SpeechAuthServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechAuthServer
{
  public static final String USERNAME = "vigo";
  public static final String PASSWORD = "vigo-secret";
  public static final int PORT = 8080;

  private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

  private final HttpServer mServer;
  private final Set<String> mClaimants = new HashSet<String>();
  private final Map<String, Dialogue> mDialogues = new HashMap<String, Dialogue>();
  private final Random mRandom = new Random();
  private int mLastId;

  private static class Dialogue
  {
    String claimantId;
    String status = "Started";
    int phrases;
  }

  public SpeechAuthServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  public static void main(String[] args) throws IOException
  {
    SpeechAuthServer server = new SpeechAuthServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    System.out.println("Speech-authentication stand-in on " + server.getURL()
        + " (username " + USERNAME + ", password " + PASSWORD + ")");
  }

  // the apiURL to give the library
  public String getURL()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
  }

  public void stop()
  {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    Map<String, String> fields = readFields(exchange);
    String method = exchange.getRequestURI().getPath().replaceFirst("^/(.*)\\.ashx$", "$1");
    Map<String, String> answer;
    if (!USERNAME.equals(fields.get("username")) || !PASSWORD.equals(fields.get("password")))
      answer = error("InvalidCredentials");
    else
      answer = call(method, fields);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response_info>");
    for (Map.Entry<String, String> field : answer.entrySet())
      xml.append("<" + field.getKey() + ">" + field.getValue().replace("&", "&amp;").replace("<", "&lt;")
          + "</" + field.getKey() + ">");
    byte[] body = xml.append("</response_info>").toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  private synchronized Map<String, String> call(String method, Map<String, String> fields)
  {
    Map<String, String> answer = ok();
    Dialogue dialogue = mDialogues.get(fields.get("dialogue_id"));
    switch (method)
    {
      case "RegisterClaimant":
        String claimantId = "claimant-" + (++mLastId);
        mClaimants.add(claimantId);
        answer.put("claimant_id", claimantId);
        return answer;
      case "StartDialogue":
        if (!mClaimants.contains(fields.get("claimant_id")))
          return error("UnknownClaimant");
        String dialogueId = "dialogue-" + (++mLastId);
        dialogue = new Dialogue();
        dialogue.claimantId = fields.get("claimant_id");
        mDialogues.put(dialogueId, dialogue);
        answer.put("dialogue_id", dialogueId);
        answer.put("prompt_hint", String.format("%04d %04d", mRandom.nextInt(10000), mRandom.nextInt(10000)));
        answer.put("dialogue_status", dialogue.status);
        return answer;
      case "SubmitPhrase":
        if (dialogue == null || !dialogue.status.equals("Started"))
          return error("DialogueNotStarted");
        if (fields.getOrDefault("utterance", "").isEmpty())
          return error("EmptyUtterance");
        if (++dialogue.phrases >= 2)
          dialogue.status = "Succeeded";
        answer.put("request_status", "OK");
        answer.put("dialogue_status", dialogue.status);
        return answer;
      case "AbortDialogue":
        if (dialogue == null || !dialogue.status.equals("Started"))
          return error("DialogueNotStarted");
        dialogue.status = "Aborted";
        answer.put("dialogue_status", dialogue.status);
        return answer;
      case "AdaptClaimant":
        if (dialogue == null || !dialogue.status.equals("Succeeded") || !dialogue.claimantId.equals(fields.get("claimant_id")))
          return error("DialogueNotSucceeded");
        return answer;
      case "GetDialogueSummary":
        if (dialogue == null)
          return error("UnknownDialogue");
        answer.put("request_status", "OK");
        answer.put("dialogue_status", dialogue.status);
        return answer;
      default:
        return error("UnknownMethod " + method);
    }
  }

  private static Map<String, String> ok()
  {
    Map<String, String> answer = new LinkedHashMap<String, String>();
    answer.put("status_code", "0");
    return answer;
  }

  private static Map<String, String> error(String message)
  {
    Map<String, String> answer = new LinkedHashMap<String, String>();
    answer.put("status_code", "1");
    answer.put("message", message);
    return answer;
  }

  // form fields of an urlencoded or a multipart/form-data body, as ISO-8859-1 text for the parts
  private static Map<String, String> readFields(HttpExchange exchange) throws IOException
  {
    Map<String, String> fields = new HashMap<String, String>();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    if (contentType != null && contentType.startsWith("multipart/form-data"))
    {
      String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
      for (String part : body.split(Pattern.quote("--" + boundary)))
      {
        int headerEnd = part.indexOf("\r\n\r\n");
        Matcher name = PART_NAME.matcher(part.substring(0, Math.max(headerEnd, 0)));
        if (name.find())
          fields.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
      }
    }
    else
    {
      for (String pair : body.split("&"))
      {
        int equals = pair.indexOf('=');
        if (equals > 0)
          fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return fields;
  }
}
