package com.tellevia.vvlibrary;

import android.os.Build;

public class ViGoLibrary
{
  public static final String TAG = "ViGoLib";
  public static final String VERSION = "1.20";

  // singleton ViGoLibrary class 
  private static final ViGoLibrary sInstance = new ViGoLibrary();
  // helper which will handle voice recording logic
  private static RecorderHelper mRecorderHelper;
  // passphrase sample
  private byte[] mAudioSample;	
  // user credentials for Web API login
  private String mRestApiUsername;
  private String mRestApiPassword;	
  // API server URL
  private  String mRestApiURL;
  // organizational id of the API user
  private  String mOrgId;	
	
  // constuctor of the ViGoLibrary class 
  private ViGoLibrary()
  {
    mRecorderHelper = new RecorderHelper();
  }
  
  // clone of the ViGoLibrary is not allowed
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }
  
  // get a ViGoLibrary singleton instance
  public static ViGoLibrary getInstance()
  {
    return sInstance;
  }
  
  // get library name
  public static String getLibraryName() {
  	return TAG;
  }
  
  // get library version
  public static String getLibraryVersion() {
  	return VERSION;
  }

  // get the device name
  public static String getLibraryDevice() {
  	String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (!model.startsWith(manufacturer)) 
        model = manufacturer + " " + model;
    return Character.toUpperCase(model.charAt(0)) + model.substring(1);
  }
  
  // entry point for initialization
  public void init(String username, String password, String apiURL, String orgId) throws RuntimeException
  {
    mRestApiUsername = username;
    mRestApiPassword = password;	
    mRestApiURL = apiURL;
    mOrgId = orgId;	   
  }
	
  public Boolean isInit ()
  {
  	if (mRestApiUsername == null || mRestApiPassword == null || mRestApiURL == null || mOrgId == null)
  		return false;
  	else
  		return true;
  }
	
  // get API username
  public String getUsername()
  {
    return mRestApiUsername;
  }
	
  // get API password
  String getPassword()
  {
    return mRestApiPassword;
  }
	
  // get API URL
  public String getURL()
  {
    return mRestApiURL;	
  }
  
  // should be called in recording thread 
  // this method is the passphrase that we are sending for evaluation 
  public void setAudioSample(byte[] audio)
  {
    mAudioSample = audio;
  }

  // APi call to register a new claimant, server will generate a unique claimant id
  // requires org id, the claimant id is passed to the callback
  public void registerClaimant(TelleViaAPIUserCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
  	  throw new NullPointerException();
    TelleViaApiCalls.getRestClaimantId(mOrgId, callbackRef);
  }

  // start the dialogue with passphrase, user should say the passphrase that you choose to match it later
  public void startDialogue(String claimantId, String configurationId, String language, TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
	throw new NullPointerException();
    TelleViaApiCalls.startDialogue(claimantId, configurationId, language, callbackRef); 
  }
  	
  // abort the currently running dialogue
  public void abortDialogue(String dialogueId) throws RuntimeException
  {
    if (!isInit())
	throw new NullPointerException();
    TelleViaApiCalls.abortDialogue(dialogueId);
  }
    	
  // submit previously recorded passphrase for verification
  public void submitPhrase(String dialogueId, String promptHint, TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
      throw new NullPointerException();
    TelleViaApiCalls.submitPhrase(dialogueId, promptHint, mAudioSample, callbackRef);  	  
  }

  // adapt the claimant with the given dialogue
  public void adaptClaimant(String dialogueId, String claimantId) throws RuntimeException
  {
    if (!isInit())
      throw new NullPointerException();	 
    TelleViaApiCalls.adaptClaimant(dialogueId, claimantId); 
  }
  	
  // record a passphrase sample of length millisecs	
  public void startRecording(int length, TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
	throw new NullPointerException();
    mRecorderHelper.startRecording(callbackRef, length, false);	  
  }

  // record a passphrase sample of length millisecs	
  public void startRecording(int length, boolean enableVoiceRecognitionSource, TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
      throw new NullPointerException();
    mRecorderHelper.startRecording(callbackRef, length, enableVoiceRecognitionSource);	  
  }

  // start volume state recording 	
  public void startVolumeMeasure(TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
	throw new NullPointerException();	  
    mRecorderHelper.startVolumeIndicator(callbackRef, false);   	  
  }	

  // start volume state recording 	
  public void startVolumeMeasure(boolean enableVoiceRecognitionSource, TelleViaAPIVoiceCallback callbackRef) throws RuntimeException
  {
    if (!isInit())
      throw new NullPointerException();	  
    mRecorderHelper.startVolumeIndicator(callbackRef, enableVoiceRecognitionSource);   	  
  }	
  
  // abort currently ongoing audio recording
  public void abortRecord() throws RuntimeException
  {
    if (!isInit())
	throw new NullPointerException();
    // just set stop condition for voice recording
    if (mRecorderHelper != null)
      mRecorderHelper.stopRecording();	  
 }		
}
