/*
 * Callbacks that report the dialogue start, the volume level, the recording outcome and the
 * phrase-submission response.
 */
package com.tellevia.vvlibrary;

public interface TelleViaAPIVoiceCallback 
{
  public void onDialogueStarted(String dialogueId, String promptHint);
  public void onVolumeUpdate(int state);
  public void onRecordComplete(boolean isSuccessful);
  public void onPhraseSubmitted(RestResponseObject response);
}
