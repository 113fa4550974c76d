/*
 * Holds the string fields parsed from a web method's XML reply and answers status questions about
 * them. Package code fills the map through setResult and callers read it through the public
 * getters. Each predicate is false when its key is absent and otherwise compares the stored text
 * exactly, so a value differing only in case gives false.
 */
package com.tellevia.vvlibrary;

import java.util.HashMap;
import java.util.Map;

public class RestResponseObject
{
  // container object for all possible Rest Responses
  private Map<String, String> results = new HashMap<String, String>();  
  
  // HttpStatusCode
  public static final String STATUS_CODE = "status_code";
  // detailed message about status
  public static final String STATUS_MESSAGE = "message";
  // Web server response details
  public static final String CLAIMANT_ID = "claimant_id";
  public static final String DIALOGUE_ID = "dialogue_id";
  public static final String PROMPT_HINT = "prompt_hint";
	
  public static final String DIALOGUE_STATUS = "dialogue_status";
  public static final String REQUEST_STATUS = "request_status";
  public static final String FAILURE_REASON = "failure_reason";
  public static final String VERIFICATION_DECISION = "verification_decision";

  /**
   * Package-private key, not exposed to callers outside the library.
   */
  static final String RESPONSE_INFO = "response_info";
  
  /**
   * A later value for the same key replaces the earlier one.
   */
  void setResult(String _key, String _value)
  {
    results.put(_key, _value);
  }
    
  public String getResult(String _key)
  {    
    return results.get(_key);    
  }
    
  public boolean containsKey(String _key)
  {
    return results.containsKey(_key);
  }
    
  /**
   * Returns -1 when no status code was stored; a non-numeric stored value makes Integer.valueOf
   * throw NumberFormatException.
   */
  public Integer getStatusCode()
  {
    if(results.containsKey(STATUS_CODE))
      return Integer.valueOf(results.get(STATUS_CODE));
    else
      return -1;
  }

  public boolean isSucceeded()
  {
    if(containsKey(DIALOGUE_STATUS) && getResult(DIALOGUE_STATUS).equals("Succeeded")) 
      return true;
    else
      return false;
  }

  public boolean isRejected()
  {
    if(containsKey(VERIFICATION_DECISION) && getResult(VERIFICATION_DECISION).equals("Reject")) 
      return true;
    else
      return false;	    
  }	    

  public boolean isFailed()
  {
    if(containsKey(DIALOGUE_STATUS) &&  getResult(DIALOGUE_STATUS).equals("Failed")) 
      return true;
    else
      return false;
  }
  public boolean isRequestStatusOK()
  {
    if(containsKey(REQUEST_STATUS) &&  getResult(REQUEST_STATUS).equals("OK")) 
      return true;
    else
      return false;
  }
  public boolean isAccepted()
  {
    if(containsKey(DIALOGUE_STATUS) && getResult(DIALOGUE_STATUS).equals("Started")) 
      return true;
    else
      return false;
  }
  /**
   * Checks the message field, not the dialogue status.
   */
  public boolean isDialogueAlreadyInProgress()
	{
		if(containsKey(STATUS_MESSAGE) && getResult(STATUS_MESSAGE).equals("DialogueAlreadyInProgress")) 
			return true;
		else
			return false;
	}

  /**
   * Present values go one per line in a fixed order, then the status code is appended again: code
   * "200" and message "OK" give "200\nOK\n200\n", and with no code the last line reads "null".
   */
  public String toString()
  {
  String result = "";
    // get all parameters in a string
    if(results.containsKey(STATUS_CODE))
      result += results.get(STATUS_CODE) + "\n";
        
    if(results.containsKey(PROMPT_HINT))
      result += results.get(PROMPT_HINT) + "\n";
    
    if(results.containsKey(FAILURE_REASON))
      result += results.get(FAILURE_REASON) + "\n";
		  
    if(results.containsKey(STATUS_MESSAGE))
      result += results.get(STATUS_MESSAGE) + "\n";
    result += results.get(STATUS_CODE) + "\n";    
    return result;   
  }
}
