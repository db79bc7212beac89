package de.symetix.deployplus;

public interface DeployPlusApiListener {
  /**
   * Called when all offline calls has been posted
   */
  public void onOfflineCallsPosted();

  /**
   * Called when an update for this is is available
   */
  public void onUpdateAvailable(String pAppUrl);

  /**
   * Called when device has been validated
   * 
   * @param pSuccess
   * @param pMessage
   */
  public void onValidateDeviceResult(boolean pSuccess, String pMessage);
}
