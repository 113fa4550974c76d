/*
 * Wraps each service REST operation in its own AsyncTask: doInBackground calls a callMethod helper
 * up to CONNECTION_RETRIES times, and a thrown exception makes callMethod sleep
 * CONNECTION_RETRY_TIME and return null so the loop tries again. onPostExecute then checks the
 * status code and expected keys and passes the result, or null, to the caller's callback, or only
 * logs it. Phrase submission adds a second polling loop. When the server accepts a phrase but the
 * request status is not OK, handleTooManyUnprocessedPhrases and getDialogueSummary call each
 * other, starting a new AsyncTask each round, until a summary arrives or the retry count reaches
 * zero.
 */
package com.tellevia.vvlibrary;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class with static methods to make the rest calls to TelleVia service
 * Those calls are run using Async tasks
 * This class will make repeated calls to the REST API in case the calls responses fail 
 *
 */
class TelleViaApiCalls {

	// Rest call retry times
	public static final int CONNECTION_RETRY_TIME = 10000;
	/**
	 * Caps attempts per task; with 5 attempts each failing after a 10000 ms sleep, one task can
	 * spend about 50 seconds plus request time before giving up.
	 */
	public static final int CONNECTION_RETRIES = 5;
	/**
	 * Delay in milliseconds before each summary poll after the first; the first poll of a series
	 * waits 1000 ms instead.
	 */
	public static final int PROCESSING_PHRASE_RETRY_TIME = 500;
	/**
	 * A series makes one poll at 1000 ms and then up to 40 more at 500 ms each, so at least 21000
	 * ms of waiting before the timeout path.
	 */
	public static final int PROCESSING_PHRASE_RETRIES = 40;
	
	/**
	 * Calls to register a new claimant
	 * @param orgUnit the orgUnit for that claimant
	 */
	public static void getRestClaimantId(final String orgUnit, final TelleViaAPIUserCallback callbackRef){
		// The task is executed with no arguments, so params is unused; orgUnit and callbackRef are
		// captured as final locals.
		new AsyncTask<String, Void, RestResponseObject>() {
					
				@Override
				protected RestResponseObject doInBackground(String... params) {
						RestResponseObject result = null;
						int connectionRetries = CONNECTION_RETRIES;
						
						// Only an exception yields null, so only exceptions are retried; a
						// response carrying an error status ends the loop at once.
						while( result == null && connectionRetries > 0){
							result = callMethod();
							connectionRetries--;
						}
						return result;
				} 
				
				
				public RestResponseObject callMethod(){
					try{
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("organisation_unit", orgUnit));
							
							RestResponseObject result = RestHttpClient.callAPIMethod("RegisterClaimant",  nvps);
							return result;
					}catch(Exception e){
						 try {
								// The pause also follows the last failed attempt, before null is
								// returned. An interrupted sleep is swallowed and the attempt
								// still counts as failed.
								Thread.sleep(CONNECTION_RETRY_TIME);
							} catch (InterruptedException e1) {
							}
						 return null;
					}
				}
				

				@Override
				protected void onPostExecute(RestResponseObject resultObj) {
					super.onPostExecute(resultObj);
										
					// A claimant id is reported only for status code 0 with a claimant_id key;
					// every other case, including all attempts failing, gives the callback null.
					if(resultObj != null && resultObj.getStatusCode() == 0 && resultObj.containsKey("claimant_id")){
						String claimantId = resultObj.getResult("claimant_id");
						callbackRef.registerClaimantCallback(claimantId);
					}else{
						callbackRef.registerClaimantCallback(null);
					}
				}
	
				}.execute();
	}
	
	/**
	 * Calls to start a new Dialogue
	 * @param claimantId the claimant id
	 * @param configurationId the configurationId
	 * @param language the language
	 */
	public static void startDialogue(final String claimantId, final String configurationId, final String language, final TelleViaAPIVoiceCallback callbackRef){
		
		new AsyncTask<String, Void, RestResponseObject>() {
			
			@Override
			protected RestResponseObject doInBackground(String... params) {
					RestResponseObject result = null;
					int connectionRetries = CONNECTION_RETRIES;
					
					while(result == null && connectionRetries > 0){
						result = callMethod();
						connectionRetries--;
					}
					return result;
			} 
			
			
			public RestResponseObject callMethod(){
				// The external reference combines library name, version and device, then has the
				// characters < > ; : / | removed.
				String externalref = ViGoLibrary.getLibraryName() +" V"+ViGoLibrary.getLibraryVersion()+" ["+ViGoLibrary.getLibraryDevice()+"]";
				externalref = externalref.replaceAll("[<>;:\\/|]", "");
				int externalrefLen = externalref.length();
				// Clamping keeps substring in range; for example, a 63-character reference is cut
				// to its first 50 characters, and a 30-character one is sent whole.
				if(externalrefLen > 50) externalrefLen = 50;
				try{
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("configuration_id", configurationId));
						nvps.add(new BasicNameValuePair("claimant_id", claimantId));
						nvps.add(new BasicNameValuePair("external_ref", externalref.substring(0, externalrefLen)));
						nvps.add(new BasicNameValuePair("language", language));
												
						RestResponseObject result = RestHttpClient.callAPIMethod("StartDialogue",  nvps);
						return result;
				}catch(Exception e){
					 try {
							Thread.sleep(CONNECTION_RETRY_TIME);
						} catch (InterruptedException e1) {
						}
					 return null;
				}
			}

			@Override
			protected void onPostExecute(RestResponseObject resultObj) {
				super.onPostExecute(resultObj);
							
				// Both keys must be present; if either is missing, or the status is non-zero, the
				// callback gets two nulls.
				if(resultObj != null && resultObj.getStatusCode() == 0 && 
				   resultObj.containsKey("dialogue_id") && resultObj.containsKey("prompt_hint")){
					String dialogueId = resultObj.getResult("dialogue_id");
					String promptHint = resultObj.getResult("prompt_hint");
					callbackRef.onDialogueStarted(dialogueId, promptHint);
				}else{
					callbackRef.onDialogueStarted(null,null);
				}
			}

			}.execute();
	}
	
	/**
	 * Calls to abort a dialogue (takes no callback)
	 * @param dialogueId the dialogue id
	 */
	public static void abortDialogue(final String dialogueId){
		
		// Fire and forget: the outcome is only written to the log, and the caller is not told
		// whether the abort succeeded.
		new AsyncTask<String, Void, RestResponseObject>() {
			
			@Override
			protected RestResponseObject doInBackground(String... params) {
					RestResponseObject result = null;
					int connectionRetries = CONNECTION_RETRIES;
					
					while(result == null && connectionRetries > 0){
						result = callMethod();
						connectionRetries--;
					}
					return result;
			} 
			
			
			public RestResponseObject callMethod(){
				try{
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("dialogue_id", dialogueId));
						
						RestResponseObject result = RestHttpClient.callAPIMethod("AbortDialogue",  nvps);
						return result;
				}catch(Exception e){
					 try {
							Thread.sleep(CONNECTION_RETRY_TIME);
						} catch (InterruptedException e1) {
						}
					 return null;
				}
			}

			@Override
			protected void onPostExecute(RestResponseObject resultObj) {
				super.onPostExecute(resultObj);
				// A null response means every attempt threw; a non-null response with a non-zero
				// status means the server refused the abort.
				if(resultObj!=null){
					if(resultObj.getStatusCode() != 0)
						Log.w("ViGoLib","Could not abort dialogue " + resultObj.toString());
				}else{
					Log.w("ViGoLib","Could not abort dialogue, null response");
				}
			}

			}.execute();
	}
	
	/**
	 * Calls to adapt the claimant Model
	 * @param dialogueId the dialogue id
	 * @param claimantId the claimant id
	 */
	public static void adaptClaimant(final String dialogueId, final String claimantId){
		new AsyncTask<String, Void, RestResponseObject>() {
									
							@Override
							protected RestResponseObject doInBackground(String... params) {
									RestResponseObject result = null;
									int connectionRetries = CONNECTION_RETRIES;
									
									while(result == null && connectionRetries > 0){
										result = callMethod();
										connectionRetries--;
									}
									return result;
							} 
							
							
							public RestResponseObject callMethod(){
								try{
										List<NameValuePair> nvps = new ArrayList<NameValuePair>();
										nvps.add(new BasicNameValuePair("dialogue_id", dialogueId));
										nvps.add(new BasicNameValuePair("claimant_id", claimantId));
										
										RestResponseObject result = RestHttpClient.callAPIMethod("AdaptClaimant",  nvps);
										return result;
								}catch(Exception e){
									 try {
											Thread.sleep(CONNECTION_RETRY_TIME);
										} catch (InterruptedException e1) {
										}
									 return null;
								}
							}

							@Override
							protected void onPostExecute(RestResponseObject resultObj) {
								super.onPostExecute(resultObj);
								// Only a null response is logged; the status code of a non-null
								// response is not inspected.
								if(resultObj == null){
									Log.w("ViGoLib", "Error adapting claimant id , result null");	
								 }
								}

					}.execute();
	}



	/**
	 * calls to submit the recording
	 * @param dialogueId the dialogueId
	 * @param promptHint the promptHint
	 * @param recording the recording
	 */
	public static void submitPhrase(final String dialogueId,final String promptHint, final byte[] recording, final TelleViaAPIVoiceCallback callbackRef){
		new AsyncTask<Integer, Void, RestResponseObject>() {
			
			// These fixed multipart values go with every submission attempt of this task.
			String name = "utterance";
			String audioFormat = "ALaw";
			String mime = "audio/x-wave";
											
			@Override
			protected RestResponseObject doInBackground(Integer... params) {
					RestResponseObject result = null;
					int connectionRetries = CONNECTION_RETRIES;
					
					while(result == null && connectionRetries > 0){
						result = callMethod();
						connectionRetries--;
					}
					return result;
			} 
			
			
			public RestResponseObject callMethod(){
				try{
						// The prompt hint, format and raw recording bytes are sent together in one
						// multipart request.
						RestResponseObject result = RestHttpClient.CallMultiPartMethod("SubmitPhrase",
																						dialogueId,promptHint,
																						audioFormat,name,recording,mime);
						return result;
				}catch(Exception e){
					 try {
							Thread.sleep(CONNECTION_RETRY_TIME);
						} catch (InterruptedException e1) {
						}
					 return null;
				}
			}

			@Override
			protected void onPostExecute(RestResponseObject resultObj) {
				super.onPostExecute(resultObj);
				// An accepted request whose status is not OK starts a new polling series (-1)
				// instead of reporting. Any other result, including null, goes straight to
				// onPhraseSubmitted.
				if(resultObj != null && resultObj.isAccepted() && !resultObj.isRequestStatusOK()){
					handleTooManyUnprocessedPhrases(-1, dialogueId, callbackRef);
				}else{	
					callbackRef.onPhraseSubmitted(resultObj);
				}	
			}

			}.execute();		
	}
	
	/**
	 * In case there are too many phrases being processed at the moment, this method checks again for dialogue summary until a retry 
	 * limit is reached
	 * @param currentRetries remaining retries, negative to start a new series
	 * @param dialogueId the dialogueId
	 * @param reference the callback
	 */
	public static void handleTooManyUnprocessedPhrases(int currentRetries, final String dialogueId, final TelleViaAPIVoiceCallback reference){
		// A negative count starts a series: the budget is reset to 40 and the first summary
		// request waits 1000 ms.
		if(currentRetries<0){
			currentRetries = PROCESSING_PHRASE_RETRIES;
			getDialogueSummary(dialogueId,1000,reference,currentRetries);
		}
		else if(currentRetries>0){
			// The count is decremented before the poll is made. For example, 40 becomes 39, and a
			// call with 1 sends 0, whose next unsuccessful poll reaches the timeout branch.
			currentRetries--;
			getDialogueSummary(dialogueId,TelleViaApiCalls.PROCESSING_PHRASE_RETRY_TIME,reference,currentRetries);
		}else{
			// When the budget is used up, the callback gets null, the same value it receives when
			// every connection attempt fails.
			Log.w("ViGoLib", "TooMannyUnprocessedPhrases timeout");
			//we were unable to grab an utterance result from the server call it a time out
			reference.onPhraseSubmitted(null);
		}
	}
	
	/**
	 * Calls to get dialogue summary
	 * @param dialogueId the dialogue id
	 */
	public static void getDialogueSummary(final String dialogueId, final long waitingTime, final TelleViaAPIVoiceCallback callbackRef, final int currentRetries){
		new AsyncTask<String, Void, RestResponseObject>() {
						
			@Override
					protected RestResponseObject doInBackground(String... params) {
							RestResponseObject result = null;
							int connectionRetries = CONNECTION_RETRIES;
							
							while( result == null && connectionRetries > 0){
								result = callMethod();
								connectionRetries--;
							}
							return result;
					} 
					
					
					public RestResponseObject callMethod(){
						try{
							// The wait sits inside the try, so each connection attempt waits
							// waitingTime first. An interrupted wait falls into the catch and adds
							// a further CONNECTION_RETRY_TIME before returning null.
							Thread.sleep(waitingTime);
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("dialogue_id", dialogueId));
								
								RestResponseObject result = RestHttpClient.callAPIMethod("GetDialogueSummary",  nvps);
								return result;
						}catch(Exception e){
							 try {
									Thread.sleep(CONNECTION_RETRY_TIME);
								} catch (InterruptedException e1) {
								}
							 return null;
						}
					}
		
					@Override
					protected void onPostExecute(RestResponseObject resultObj) {
						super.onPostExecute(resultObj);
						// Uses the same "still processing" test as submitPhrase. currentRetries is
						// passed on unchanged because handleTooManyUnprocessedPhrases does the
						// decrementing.
						if(resultObj != null && resultObj.isAccepted() && !resultObj.isRequestStatusOK()){
							handleTooManyUnprocessedPhrases(currentRetries, dialogueId, callbackRef);
						}else{	
							callbackRef.onPhraseSubmitted(resultObj);
						}
					}
		
			}.execute();		
	}
}
