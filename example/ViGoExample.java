// Example: an app's part. It drives ViGoLibrary against the running stand-in server of stubs/
// and prints what each callback receives. The library has no screen and no main, so the example
// runs under Robolectric, its Android host here, with the microphone fed a tone that it makes.
// Run (not part of the tests): mvn -q test -Dtest=ViGoExample [-Dvigo.url=http://127.0.0.1:8080/]
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellevia.vvlibrary.RestResponseObject;
import com.tellevia.vvlibrary.TelleViaAPIUserCallback;
import com.tellevia.vvlibrary.TelleViaAPIVoiceCallback;
import com.tellevia.vvlibrary.ViGoLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViGoExample implements TelleViaAPIUserCallback, TelleViaAPIVoiceCallback
{
  private final ViGoLibrary mLibrary = ViGoLibrary.getInstance();
  private final List<Integer> mVolumeStates = new ArrayList<Integer>();
  /**
   * Read by the waitFor condition on the test thread. Each callback but onVolumeUpdate bumps it,
   * so a wait ends on the next finished call, whichever callback that is.
   */
  private volatile int mCallbacks;
  private String mClaimantId;
  private String mDialogueId;
  private String mPromptHint;

  public void registerClaimantCallback(String claimantId)
  {
    System.out.println("claimant id: " + claimantId);
    mClaimantId = claimantId;
    mCallbacks++;
  }

  public void onDialogueStarted(String dialogueId, String promptHint)
  {
    System.out.println("dialogue id: " + dialogueId + ", say: " + promptHint);
    mDialogueId = dialogueId;
    mPromptHint = promptHint;
    mCallbacks++;
  }

  /**
   * This is synchronized with onRecordComplete because both use the list. That method prints the
   * states and clears them, so each recording's states print once.
   */
  public synchronized void onVolumeUpdate(int state)
  {
    mVolumeStates.add(state);
  }

  public synchronized void onRecordComplete(boolean isSuccessful)
  {
    System.out.println("volume states: " + mVolumeStates);
    System.out.println("recording complete: " + isSuccessful);
    mVolumeStates.clear();
    mCallbacks++;
  }

  public void onPhraseSubmitted(RestResponseObject response)
  {
    System.out.println("phrase submitted: " + (response == null ? null : response.getResult(RestResponseObject.DIALOGUE_STATUS)));
    mCallbacks++;
  }

  // results arrive on the main looper, which runs while the app idles it
  private void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // This gives up after 3000 rounds of at least 10 ms, so a little over 30 s.
    for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean())
      throw new IllegalStateException("no answer from the library");
  }

  private void waitForCallback() throws InterruptedException
  {
    // The count is read after the call was made. This only works while the answer comes through
    // the main looper, which runs inside waitFor.
    int callbacks = mCallbacks;
    waitFor(() -> mCallbacks > callbacks);
  }

  @Test
  public void run() throws Exception
  {
    ShadowLog.stream = System.out;
    // the microphone: a 440 Hz tone, at the pace of 8 kHz audio
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
    {
      @Override
      public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
      {
        try
        {
          // At 8 kHz, 8 samples last 1 ms. So a read of 1600 shorts sleeps 200 ms. An interrupt
          // ends the read with 0 shorts.
          Thread.sleep(sizeInShorts / 8);
        }
        catch (InterruptedException e)
        {
          return 0;
        }
        for (int i = 0; i < sizeInShorts; i++)
          audioData[offsetInShorts + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        return sizeInShorts;
      }
    });

    System.out.println(ViGoLibrary.getLibraryName() + " " + ViGoLibrary.getLibraryVersion() + " on " + ViGoLibrary.getLibraryDevice());
    mLibrary.init(System.getProperty("vigo.username", "vigo"), System.getProperty("vigo.password", "vigo-secret"),
        System.getProperty("vigo.url", "http://127.0.0.1:8080/"), "example-unit");
    mLibrary.registerClaimant(this);
    waitForCallback();
    // A null id is how a failed register call shows, for example with no server at the URL.
    if (mClaimantId == null)
      throw new IllegalStateException("no claimant: is the server running?");
    mLibrary.startDialogue(mClaimantId, "example-configuration", "en-GB", this);
    waitForCallback();

    // Two phrases are needed because the second one takes the dialogue to Succeeded, and
    // adaptClaimant needs that.
    for (int phrase = 0; phrase < 2; phrase++)
    {
      mLibrary.startRecording(1500, this);
      waitForCallback();
      mLibrary.submitPhrase(mDialogueId, mPromptHint, this);
      waitForCallback();
    }
    mLibrary.abortRecord();

    // the adapt call has no callback: its answer shows in the library's log
    int logs = ShadowLog.getLogs().size();
    mLibrary.adaptClaimant(mDialogueId, mClaimantId);
    // At least two more lines, enough for the call and its response.
    waitFor(() -> ShadowLog.getLogs().size() > logs + 1);
    // Gives the recording thread time to end after its last read.
    Thread.sleep(300);
  }
}
