/*
 * Builds an "update" request from a DeployPlusCall's udid, ios flag, app and current build, then
 * turns the server's JSON reply into an update URL or null. The constructor sets the method name
 * and parameters before the request runs. onPostExecute calls the superclass first, then reports
 * the result once through the listener's onUpdateAvailable.
 */
package de.symetix.deployplus.requests;

import android.content.Context;

import de.symetix.deployplus.DeployPlusApiListener;
import de.symetix.deployplus.DeployPlusCall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks deployplus server for an available update
 *
 */

public class UpdateCheckRequest extends DeployPlusApiRequest {

    public UpdateCheckRequest(DeployPlusApiListener aListener, Context aContext, DeployPlusCall aCall) {
        super(aListener, aContext);
        Map<String, String> params = new HashMap<String, String>();
        params.put("udid", aCall.getUdid());
        params.put("ios", ""+aCall.getIos());
        params.put("app", aCall.getApp());
        // Numeric values become strings by concatenation with an empty string, so build 42 is sent
        // as "42".
        params.put("currentbuild", ""+aCall.getBuild());

        setMethod("update");
        setParams(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String aResult) {
        super.onPostExecute(aResult);

        String the_url = null;

        // Parse the json string of the result
        if(aResult != null && aResult.length() > 0) {
            try {

                final JSONObject json = new JSONObject(aResult);
                // A URL is taken only when code is 200 and status is true; a missing or different
                // field leaves the_url null.
                if(!json.isNull("code") && json.getInt("code") == 200) {

                    if(!json.isNull("status") && json.getBoolean("status") == true) {
                        if(!json.isNull("url")) {
                            the_url = json.getString("url");
                        }
                    }
                }

            } catch (JSONException e) {
                // Malformed JSON is printed and treated as "no update" instead of propagating.
                e.printStackTrace();
            }

        }

        // Sanity checks
        if(the_url != null) {
            if(!the_url.startsWith("http://") &&
                    !the_url.startsWith("https://")) {
                the_url = null;
            }
        }

        // Update availability result callback
        getListener().onUpdateAvailable(the_url);
    }

}
