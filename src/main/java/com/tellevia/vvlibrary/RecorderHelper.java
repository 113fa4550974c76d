/*
 * Captures microphone audio on a background thread and turns each pass into a volume level for the
 * callback. While a capture window is open, it also turns the audio into an A-law byte sample.
 * startRecording or startVolumeIndicator sets the shared volatile flags and launches recordAudio,
 * and the thread re-reads those flags on every pass, so stopRecording ends the loop by clearing
 * them. A finished sample goes to ViGoLibrary.setAudioSample before onRecordComplete(true) is
 * called.
 */
package com.tellevia.vvlibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

class RecorderHelper
{
  private AudioRecord mAudioRecord = null;
  private byte[] mRecording = null;
  /**
   * Retry budget shared by every recordAudio call; each failure that retries lowers it, and
   * nothing here resets it.
   */
  private int mPrepareAudioRetries = 5;
  /**
   * Last reported level, from 0 to 5; it falls by at most one per pass.
   */
  private int mVolumeState;
  private volatile boolean mIsRecording;
  private volatile boolean mIsCapturingSample;
  /**
   * Samples are kept while the pass time is before mSampleStartTime + mRecordDuration, both in
   * milliseconds.
   */
  private long mSampleStartTime;
  private long mRecordDuration;
  private boolean mVoiceRecognitionSourceEnabled = false;
  
  // defines the maximum duration of recording
  public static final long RECORD_DURATION_MAX = 1000 * 10;	// 10 sec

	
  // thread to record the incoming audiostream 
  public void recordAudio(final TelleViaAPIVoiceCallback callbackRef)
  {
    (new Thread(new Runnable()
    {
      public void run()
      {
        try
        {	
          final int RECORDER_SAMPLERATE = 8000;
          final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
          final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
          final double VALUES_IN_TWO_BYTES = Math.pow(2, 16);
          // 32767.5 is half the 16-bit range, so a full-scale peak normalizes to about 1.
          final double MAXIMUM_VOLUME = (VALUES_IN_TWO_BYTES - 1) / 2;
          final int RECORDER_TASKS_PER_SEC = 10;
					
          int minBufferSize = AudioRecord.getMinBufferSize(
          RECORDER_SAMPLERATE,  
          RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

          // samples read per pass
          int bufferSize = RECORDER_SAMPLERATE / RECORDER_TASKS_PER_SEC;
          // 8000 / 10 gives 800 samples, or 100 ms of audio, per read, and the recorder buffer is
          // raised to at least that.
          if (bufferSize > minBufferSize)
              minBufferSize = bufferSize;
          
          mIsRecording = true;	        			
          mAudioRecord = new AudioRecord(
            (mVoiceRecognitionSourceEnabled) ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, 
            RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, minBufferSize);

          short[] buffer = new short[bufferSize];
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);

          mAudioRecord.startRecording();
          long sampleTime = System.currentTimeMillis();

          while (mIsRecording)
          {
            int bufferReadResult = mAudioRecord.read(buffer, 0, bufferSize);
            double nextVolume = 0;
            double max = 0, normalizedVolume;
            	
            for (int i = 0; i < bufferReadResult; i++)
            {
              max = Math.max(Math.abs(buffer[i]), max);
              if(mIsCapturingSample)
              {
                // sampleTime is taken once per pass, so the window is checked for each 800-sample
                // block, not for each sample.
                if (sampleTime < mSampleStartTime + mRecordDuration)
                {
                  dos.writeByte(ALawConverter.ConvertLinear16ToALaw8(buffer[i]));
                }
                else
                {
                  // Hand off the bytes and start fresh streams so a later capture does not append
                  // to this one.
                  mRecording = bos.toByteArray();
                  bos.flush();
                  bos = new ByteArrayOutputStream(); 
                  dos.flush();
                  dos = new DataOutputStream(bos);
                  // Stops writes for the rest of this block and for later passes while the loop
                  // keeps measuring volume.
                  mIsCapturingSample = false;
                    // set audio data 
                  ViGoLibrary.getInstance().setAudioSample(mRecording);
                  callbackRef.onRecordComplete(true);
              	}
              }
            }

            sampleTime = System.currentTimeMillis(); 
            // the actual volume	
            nextVolume = max;

            // normalize the volume
            normalizedVolume = nextVolume / MAXIMUM_VOLUME;

            // max number of display states
            nextVolume = normalizedVolume * 5.9;

            // Example: a peak of 16384 gives 16384 / 32767.5 * 5.9 ≈ 2.95, so level 2, and a
            // quieter pass after level 4 shows 3.
            int next = (int) nextVolume;				
            if (next < mVolumeState)
              mVolumeState--;
            else				
              mVolumeState = next;
            
            // Skip the update if stopRecording cleared the flag during the read.
            if (mIsRecording)
              callbackRef.onVolumeUpdate(mVolumeState);
          }

          if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
            mAudioRecord.stop();
          mAudioRecord.release();
          mAudioRecord = null;
        }
        catch (Exception e)
        {
          // Release the recorder so the retry can open the microphone again.
          if (mAudioRecord != null)
          {
            mAudioRecord.release();
            mAudioRecord = null;
          }
          // retry the recording a limited number of times
          if (mPrepareAudioRetries > 0)
          {
            try
            {
              Thread.sleep(500);
            }
            catch (InterruptedException e1)
            {
              // do nothing
            }
            // Retries on a fresh thread after 500 ms, and this thread then ends.
            recordAudio(callbackRef);
            mPrepareAudioRetries--;
          }
          else
          {
            Log.d(ViGoLibrary.TAG, "Exception recording audio ", e);
            mIsRecording = false;
            callbackRef.onRecordComplete(false);
          }
        }
      }
    })).start();
  }
	
  // start recording task
  public void startRecording(TelleViaAPIVoiceCallback callback, long recordDuration, boolean enableVoiceRecognitionSource)
  {
    mSampleStartTime = System.currentTimeMillis();
    // For example, a request of 15000 ms becomes 10000 ms.
    mRecordDuration = Math.min(recordDuration, RECORD_DURATION_MAX);	
    mVoiceRecognitionSourceEnabled = enableVoiceRecognitionSource;
    // A running thread, such as one from startVolumeIndicator, is reused, and only its capture
    // window changes.
    if (!mIsRecording)
    {
      mIsRecording = true;
      recordAudio(callback);
    }
    // Set last so that the thread, on reading this volatile flag, also sees the new start time and
    // duration.
    mIsCapturingSample = true;
  }
	
  // stop recording task
  public void stopRecording()
  {
    // The loop exits after its current read, and an unfinished capture is dropped without
    // onRecordComplete.
    mIsCapturingSample = false;
    mIsRecording = false;
  }

  // start recording, just to get volume measurement
  public void startVolumeIndicator(TelleViaAPIVoiceCallback callback, boolean enableVoiceRecognitionSource)
  {
    // Starts a thread whether or not one is running, and opens no capture window.
    mVoiceRecognitionSourceEnabled = enableVoiceRecognitionSource;
    mIsRecording = true;
    recordAudio(callback); 
  }
}
