/*
 * Drives ViGoLibrary as an app would, under Robolectric. Each test talks to a SpeechAuthServer on
 * a free loopback port, or to a small HttpServer the test builds, and the microphone is a
 * ShadowAudioRecord source that plays a 440 Hz tone. The class is itself the callback for every
 * library call. Each callback only appends to a thread-safe list, and the helpers start a call,
 * idle the main looper until the list fills, then take the first entry. Because the library is a
 * single shared instance, setUp initialises it again for every test.
 */
package com.tellevia.vvlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import stubs.SpeechAuthServer;

// the library as an app calls it, against the stand-in server and a microphone fed by the test
@RunWith(RobolectricTestRunner.class)
public class ViGoLibraryTest implements TelleViaAPIUserCallback, TelleViaAPIVoiceCallback
{
  /**
   * The same instance serves every test, so each test relies on setUp to point it at that test's
   * server.
   */
  private final ViGoLibrary mLibrary = ViGoLibrary.getInstance();
  private SpeechAuthServer mServer;

  // what the library hands to the callbacks
  private final List<String> mClaimantIds = new CopyOnWriteArrayList<String>();
  private final List<String[]> mDialogues = new CopyOnWriteArrayList<String[]>();
  private final List<Integer> mVolumeStates = new CopyOnWriteArrayList<Integer>();
  private final List<Boolean> mRecordings = new CopyOnWriteArrayList<Boolean>();
  private final List<RestResponseObject> mPhrases = new CopyOnWriteArrayList<RestResponseObject>();

  // the microphone: a tone of this amplitude, read at the pace of 8 kHz audio
  private volatile int mAmplitude = 20000;
  /**
   * When set, every read throws, so each recording attempt fails.
   */
  private volatile boolean mMicrophoneFails;
  /**
   * Every AudioRecord the library creates, collected by the source provider so tests can count
   * attempts and check their audio source and state.
   */
  private final Set<AudioRecord> mAudioRecords = new CopyOnWriteArraySet<AudioRecord>();

  @Before
  public void setUp() throws IOException
  {
    // Port 0 lets the system pick a free port, which getURL then reports.
    mServer = new SpeechAuthServer(0);
    mLibrary.init(SpeechAuthServer.USERNAME, SpeechAuthServer.PASSWORD, mServer.getURL(), "unit-1");
    // Each test starts with an empty audio sample. Tests that submit a phrase either set their own
    // bytes or record first.
    mLibrary.setAudioSample(new byte[0]);
    // The provider is asked once for each AudioRecord, which is how mAudioRecords learns about
    // every recording attempt.
    ShadowAudioRecord.setSourceProvider(audioRecord -> {
      mAudioRecords.add(audioRecord);
      return new ShadowAudioRecord.AudioRecordSource()
      {
        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
        {
          if (mMicrophoneFails)
            throw new IllegalStateException("microphone fails");
          try
          {
            // 8 kHz audio is 8 samples per millisecond, so a read of 800 shorts sleeps 100 ms,
            // pacing reads like a real microphone.
            Thread.sleep(sizeInShorts / 8);
          }
          catch (InterruptedException e)
          {
            // An interrupt becomes a failed read rather than a short one.
            throw new IllegalStateException(e);
          }
          for (int i = 0; i < sizeInShorts; i++)
            audioData[offsetInShorts + i] = (short) (mAmplitude * Math.sin(2 * Math.PI * 440 * i / 8000));
          return sizeInShorts;
        }
      };
    });
  }

  @After
  public void tearDown() throws InterruptedException
  {
    // abortRecord throws before init (see everyCallThrowsBeforeInit), so it is only called on an
    // initialised library.
    if (mLibrary.isInit())
      mLibrary.abortRecord();
    // the recording thread stops after its last read
    Thread.sleep(300);
    // The server stops only after the pause above, so a recording thread that is still running
    // does not hit a closed port.
    mServer.stop();
  }

  public void registerClaimantCallback(String claimantId)
  {
    mClaimantIds.add(claimantId);
  }

  public void onDialogueStarted(String dialogueId, String promptHint)
  {
    mDialogues.add(new String[] {dialogueId, promptHint});
  }

  public void onVolumeUpdate(int state)
  {
    mVolumeStates.add(state);
  }

  public void onRecordComplete(boolean isSuccessful)
  {
    mRecordings.add(isSuccessful);
  }

  public void onPhraseSubmitted(RestResponseObject response)
  {
    mPhrases.add(response);
  }

  // the test thread is the main looper: AsyncTask results arrive while it idles
  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Idles the main looper every 10 ms for up to 40 s, then fails with "timed out" if the
    // condition still does not hold.
    long end = System.currentTimeMillis() + 40000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  private String registeredClaimant() throws InterruptedException
  {
    mLibrary.registerClaimant(this);
    waitFor(() -> !mClaimantIds.isEmpty());
    // Removing the entry leaves the list empty, so the next wait only succeeds on a new callback.
    return mClaimantIds.remove(0);
  }

  private String[] startedDialogue(String claimantId) throws InterruptedException
  {
    mLibrary.startDialogue(claimantId, "conf-1", "en-GB", this);
    waitFor(() -> !mDialogues.isEmpty());
    return mDialogues.remove(0);
  }

  private RestResponseObject submitted(String[] dialogue) throws InterruptedException
  {
    mLibrary.submitPhrase(dialogue[0], dialogue[1], this);
    waitFor(() -> !mPhrases.isEmpty());
    return mPhrases.remove(0);
  }

  private static List<String> logged(String tag, String start)
  {
    // Keeps only the messages under the given tag that start with the given prefix.
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).filter(msg -> msg.startsWith(start))
        .collect(Collectors.toList());
  }

  @Test
  public void everyCallThrowsBeforeInit()
  {
    // Null arguments leave the library uninitialised, and every call listed below must then throw
    // NullPointerException.
    mLibrary.init(null, null, null, null);
    assertFalse(mLibrary.isInit());
    List<ThrowingRunnable> calls = Arrays.asList(
        () -> mLibrary.registerClaimant(this),
        () -> mLibrary.startDialogue("c", "conf-1", "en-GB", this),
        () -> mLibrary.abortDialogue("d"),
        () -> mLibrary.submitPhrase("d", "p", this),
        () -> mLibrary.adaptClaimant("d", "c"),
        () -> mLibrary.startRecording(100, this),
        () -> mLibrary.startRecording(100, true, this),
        () -> mLibrary.startVolumeMeasure(this),
        () -> mLibrary.startVolumeMeasure(true, this),
        () -> mLibrary.abortRecord());
    for (ThrowingRunnable call : calls)
      assertThrows(NullPointerException.class, call);
  }

  @Test
  public void registerClaimantGivesNewIdsOrNull() throws Exception
  {
    String first = registeredClaimant();
    assertNotNull(first);
    // The server numbers claimants from one counter, so two registrations give different ids.
    assertNotEquals(first, registeredClaimant());

    // With a wrong password the server answers InvalidCredentials, and the callback receives null.
    mLibrary.init(SpeechAuthServer.USERNAME, "wrong", mServer.getURL(), "unit-1");
    assertNull(registeredClaimant());

    // With the server stopped the call cannot connect, and the callback still receives null rather
    // than never being called.
    mServer.stop();
    mLibrary.init(SpeechAuthServer.USERNAME, SpeechAuthServer.PASSWORD, mServer.getURL(), "unit-1");
    assertNull(registeredClaimant());
  }

  @Test
  public void startDialogueGivesIdAndHint() throws Exception
  {
    String[] dialogue = startedDialogue(registeredClaimant());
    assertNotNull(dialogue[0]);
    assertNotNull(dialogue[1]);
    // The logged call names the full StartDialogue.ashx URL. The following assertions check that
    // it carries the library's external_ref and never the password.
    String call = logged("RestHttpClient", "Call to " + mServer.getURL() + "StartDialogue.ashx").get(0);
    assertTrue(call, call.contains("external_ref=ViGoLib V1.20 ["));
    assertFalse(call, call.contains(SpeechAuthServer.PASSWORD));

    // An unregistered claimant gets an UnknownClaimant error, which reaches the callback as a null
    // id and a null hint.
    assertArrayEquals(new String[] {null, null}, startedDialogue("unknown"));
  }

  @Test
  public void submitPhraseGoesFromStartedToSucceeded() throws Exception
  {
    String[] dialogue = startedDialogue(registeredClaimant());
    // Any non-empty sample will do, because the server only rejects an empty utterance.
    mLibrary.setAudioSample(new byte[] {0x55, 0x53, (byte) 0xD3});
    RestResponseObject first = submitted(dialogue);
    assertEquals(0, (int) first.getStatusCode());
    assertTrue(first.isAccepted());
    assertTrue(first.isRequestStatusOK());
    // The server marks a dialogue Succeeded on its second phrase, so the second submit reports
    // success.
    assertTrue(submitted(dialogue).isSucceeded());
  }

  @Test
  public void adaptClaimantWithSucceededDialogue() throws Exception
  {
    String claimantId = registeredClaimant();
    String[] dialogue = startedDialogue(claimantId);
    mLibrary.setAudioSample(new byte[] {0x55});
    submitted(dialogue);
    submitted(dialogue);
    // The response count is taken before the call, so the adapt answer is the log entry at index
    // responses.
    int responses = logged("RestHttpClient", "Response").size();
    mLibrary.adaptClaimant(dialogue[0], claimantId);
    waitFor(() -> logged("RestHttpClient", "Response").size() > responses);
    assertTrue(logged("RestHttpClient", "Response").get(responses).contains("<status_code>0</status_code>"));
  }

  @Test
  public void abortDialogueEndsItAndWarnsWhenRefused() throws Exception
  {
    String[] dialogue = startedDialogue(registeredClaimant());
    // After an abort the dialogue is no longer Started, so the next submit gets a non-zero status
    // code.
    mLibrary.abortDialogue(dialogue[0]);
    mLibrary.setAudioSample(new byte[] {0x55});
    assertNotEquals(0, (int) submitted(dialogue).getStatusCode());

    // A second abort is refused by the server, and the library logs a "Could not abort dialogue"
    // warning under ViGoLib.
    mLibrary.abortDialogue(dialogue[0]);
    waitFor(() -> ShadowLog.getLogsForTag("ViGoLib").stream()
        .anyMatch(log -> log.type == Log.WARN && log.msg.startsWith("Could not abort dialogue")));
  }

  // answers SubmitPhrase with TooManyUnprocessedPhrases, and the summary so until its call succeededAt
  private HttpServer tooManyPhrasesResponder(int succeededAt, AtomicInteger summaries) throws IOException
  {
    // Listens on the loopback address at a free port. The library is then initialised against it
    // in place of SpeechAuthServer.
    HttpServer responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    responder.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      // done is true only on the succeededAt-th summary call. The counter starts at 1, so a
      // succeededAt of -1 never finishes.
      boolean done = exchange.getRequestURI().getPath().equals("/GetDialogueSummary.ashx")
          && summaries.incrementAndGet() == succeededAt;
      // Every path gets the same answer, SubmitPhrase included, so the library keeps asking for
      // the summary until done.
      byte[] xml = ("<response_info><status_code>0</status_code><dialogue_status>" + (done ? "Succeeded" : "Started")
          + "</dialogue_status><request_status>" + (done ? "OK" : "TooManyUnprocessedPhrases")
          + "</request_status></response_info>").getBytes();
      exchange.sendResponseHeaders(200, xml.length);
      exchange.getResponseBody().write(xml);
      exchange.close();
    });
    responder.start();
    mLibrary.init(SpeechAuthServer.USERNAME, SpeechAuthServer.PASSWORD,
        "http://127.0.0.1:" + responder.getAddress().getPort() + "/", "unit-1");
    mLibrary.setAudioSample(new byte[] {0x55});
    return responder;
  }

  @Test
  public void submitPhrasePollsSummaryWhileTooManyPhrases() throws Exception
  {
    AtomicInteger summaries = new AtomicInteger();
    HttpServer responder = tooManyPhrasesResponder(2, summaries);
    long start = System.currentTimeMillis();
    // With succeededAt 2, success arrives on the second summary call, and at least 1500 ms must
    // have passed by then.
    assertTrue(submitted(new String[] {"d-1", "1234"}).isSucceeded());
    assertTrue(System.currentTimeMillis() - start >= 1500);
    assertEquals(2, summaries.get());
    responder.stop(0);
  }

  @Test
  public void submitPhraseTimesOutAfterFortyPolls() throws Exception
  {
    AtomicInteger summaries = new AtomicInteger();
    HttpServer responder = tooManyPhrasesResponder(-1, summaries);
    // When the summary never succeeds, the callback gets null after 41 summary calls.
    assertNull(submitted(new String[] {"d-1", "1234"}));
    assertEquals(41, summaries.get());
    responder.stop(0);
  }

  @Test
  public void recordingOfSetLengthIsSubmitted() throws Exception
  {
    String[] dialogue = startedDialogue(registeredClaimant());
    // A 500 ms recording reports success once, through a single AudioRecord whose source is the
    // MIC.
    mLibrary.startRecording(500, this);
    waitFor(() -> !mRecordings.isEmpty());
    assertEquals(Collections.singletonList(true), mRecordings);
    assertEquals(1, mAudioRecords.size());
    assertEquals(MediaRecorder.AudioSource.MIC, mAudioRecords.iterator().next().getAudioSource());
    assertEquals(0, (int) submitted(dialogue).getStatusCode());
  }

  @Test
  public void volumeMeterFollowsLoudnessUntilAbortRecord() throws Exception
  {
    // The tone starts quiet at 2000. It is raised to 30000 only after at least 8 volume updates,
    // and the test then waits for the latest state to exceed the quiet one.
    mAmplitude = 2000;
    mLibrary.startVolumeMeasure(true, this);
    waitFor(() -> mVolumeStates.size() >= 8);
    int quiet = mVolumeStates.get(mVolumeStates.size() - 1);
    mAmplitude = 30000;
    waitFor(() -> mVolumeStates.get(mVolumeStates.size() - 1) > quiet);
    // startVolumeMeasure(true, ...) records from VOICE_RECOGNITION, whereas startRecording uses
    // MIC.
    assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, mAudioRecords.iterator().next().getAudioSource());

    // The first pause lets the measuring thread end. The second checks that no further updates
    // arrive after it.
    mLibrary.abortRecord();
    Thread.sleep(300);
    int updates = mVolumeStates.size();
    Thread.sleep(300);
    assertEquals(updates, mVolumeStates.size());
  }

  @Test
  public void failingMicrophoneEndsInRecordFailureAfterRetries() throws Exception
  {
    // Every read throws, and the library ends with a single false after 6 AudioRecords, each
    // released back to STATE_UNINITIALIZED.
    mMicrophoneFails = true;
    mLibrary.startRecording(500, this);
    waitFor(() -> !mRecordings.isEmpty());
    assertEquals(Collections.singletonList(false), mRecordings);
    assertEquals(6, mAudioRecords.size());
    // each failed attempt gives the microphone back
    for (AudioRecord audioRecord : mAudioRecords)
      assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord.getState());

    // a later recording starts again once the microphone works
    mMicrophoneFails = false;
    // Once reads work again, a new recording succeeds, so the callback list reads false then true.
    mLibrary.startRecording(500, this);
    waitFor(() -> mRecordings.size() == 2);
    assertEquals(Arrays.asList(false, true), mRecordings);
  }
}
