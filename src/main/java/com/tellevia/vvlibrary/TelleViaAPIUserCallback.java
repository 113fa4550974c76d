/*
 * Single-method callback that hands a claimant id string to the app.
 */
package com.tellevia.vvlibrary;

public interface TelleViaAPIUserCallback
{    	
  public void registerClaimantCallback(String claimantId);
}
