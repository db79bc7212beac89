package de.symetix.deployplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.symetix.deployplus.requests.DeployPlusApiRequest;
import de.symetix.deployplus.requests.PostOfflineCallsRequest;
import de.symetix.deployplus.requests.UpdateCheckRequest;
import de.symetix.deployplus.requests.ValidateDeviceRequest;

import java.util.ArrayList;
import java.util.List;

public class DeployPlusApi implements DeployPlusApiListener {

  public static final int CONNECTION_TIMEOUT = 5000;
  private Context context;
  private List<DeployPlusApiListener> listeners;
  private List<DeployPlusApiRequest> requests;
  private boolean isRequestRunning;

  /**
   * Public constructor
   * 
   * @param pContext
   *          The application context
   */
  public DeployPlusApi(Context pContext) {
    context = pContext;
    listeners = new ArrayList<DeployPlusApiListener>();
    requests = new ArrayList<DeployPlusApiRequest>();
    isRequestRunning = false;
  }

  /**
   * Add an listener for the DeployPlusApi
   * 
   * @param pListener
   */
  public void addListener(DeployPlusApiListener pListener) {
    listeners.add(pListener);
  }

  /**
   * Remove a listener from the DepoyPlusApi
   * 
   * @param pListener
   */
  public void removeListener(DeployPlusApiListener pListener) {
    listeners.remove(pListener);
  }

  /**
   * Push an new DeployPlusApiRequest onto the executioan queue
   * 
   * @param pRequest
   */
  private void pushApiRequest(DeployPlusApiRequest pRequest) {
    requests.add(pRequest);

    // Start the services if no other is running
    startApiRequest();
  }

  /**
   * Start a request when there is none running
   */
  private synchronized void startApiRequest() {
    if (!isRequestRunning && requests.size() > 0) {
      // Get the next pending call
      DeployPlusApiRequest pendingRequest = requests.get(0);

      if (pendingRequest != null) {
        // Remove the call from the list
        requests.remove(0);

        // Execute the call
        pendingRequest.execute();

        // Mar this call as running for now
        isRequestRunning = true;
      }
    }

  }

  /**
   * Called when an DeployPlusApiRequest is done
   */
  private void onApiRequestReady() {
    // Remove the running state
    isRequestRunning = false;

    // Trigger the next request
    startApiRequest();
  }

  /**
   * Check if an update for the app is available
   */
  public void checkForUpdate() {
    DeployPlusCall call = readDeployPlusCall();

    UpdateCheckRequest request = new UpdateCheckRequest(this, context, call);
    pushApiRequest(request);
  }

  /**
   * Post all stored but not posted calls
   */
  public void postOfflineCalls() {
    List<DeployPlusCall> cachedCalls = readCachedDeployPlusCalls();

    PostOfflineCallsRequest request = new PostOfflineCallsRequest(this, context, cachedCalls);
    pushApiRequest(request);
  }

  /**
   * Validate the current configuration of the device
   */
  public void validateDevice() {
    ValidateDeviceRequest request = new ValidateDeviceRequest(this, context);
    pushApiRequest(request);
  }

  /**
   * Read the stored calls for this app from the cache
   * 
   * @return A list of DeployPlusCalls
   */
  private List<DeployPlusCall> readCachedDeployPlusCalls() {
    List<DeployPlusCall> cachedCalls = new ArrayList<DeployPlusCall>();

    return cachedCalls;
  }

  /**
   * Cache a new DeployPlusCall for this app
   */
  private void cacheOfflineCall() {
    // Read the cached call first
    List<DeployPlusCall> cachedCalls = readCachedDeployPlusCalls();
    if (cachedCalls == null) {
      cachedCalls = new ArrayList<DeployPlusCall>();
    }

    // Read the call data and add it to the chached calls
    DeployPlusCall call = readDeployPlusCall();
    cachedCalls.add(call);
  }

  /**
   * Read the data for the DeployPlusCall
   * 
   * @return A filled DeployPlusCall object or an empty one
   */
  private DeployPlusCall readDeployPlusCall() {
    DeployPlusCall call = new DeployPlusCall();

    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    call.setUdid(telManager.getDeviceId());
    call.setIos(Build.VERSION.SDK_INT);
    call.setTimestamp(System.currentTimeMillis());

    PackageManager packageMgr = context.getPackageManager();
    PackageInfo packageInfo;

    try {
      packageInfo = packageMgr.getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
      call.setApp(packageInfo.applicationInfo.packageName);
      call.setBuild(packageInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return call;
  }

  /**
   * Called when all offline calls has been posted
   */
  public void onOfflineCallsPosted() {
    onApiRequestReady();
    for (DeployPlusApiListener l : listeners) {
      l.onOfflineCallsPosted();
    }
  }

  /**
   * Called when an update for this is is available
   */
  public void onUpdateAvailable(String pAppUrl) {
    onApiRequestReady();
    for (DeployPlusApiListener l : listeners) {
      l.onUpdateAvailable(pAppUrl);
    }
  }

  @Override
  public void onValidateDeviceResult(boolean pSuccess, String pMessage) {
    onApiRequestReady();
    for (DeployPlusApiListener l : listeners) {
      l.onValidateDeviceResult(pSuccess, pMessage);
    }
  }

}
