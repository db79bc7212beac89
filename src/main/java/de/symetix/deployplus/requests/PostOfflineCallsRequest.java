package de.symetix.deployplus.requests;

import android.content.Context;

import de.symetix.deployplus.DeployPlusApiListener;
import de.symetix.deployplus.DeployPlusCall;

import java.util.List;

/**
 * Sends all currently saved offline calls via json post
 *
 */
public class PostOfflineCallsRequest extends DeployPlusApiRequest {

    /**
     * Constructor
     *
     * @param aListener
     * @param aContext
     * @param aDeployPlusCalls
     */
    public PostOfflineCallsRequest(DeployPlusApiListener aListener, Context aContext, List<DeployPlusCall> aDeployPlusCalls) {
        super(aListener, aContext);

        // Concatenate to a json string
        StringBuilder the_sb = new StringBuilder();
        the_sb.append("{ \"calls\": [");
        for (DeployPlusCall call : aDeployPlusCalls) {
            the_sb.append(call.toJson());
            the_sb.append(",");
        }
        // Drop the comma after the last call
        if (!aDeployPlusCalls.isEmpty()) {
            the_sb.setLength(the_sb.length() - 1);
        }
        the_sb.append("]");

        the_sb.append("}");
        String the_json = the_sb.toString();

        setMethod("registerOfflineCalls");
        setPostContent(the_json);
    }

    @Override
    protected void onPostExecute(String aResult) {
        getListener().onOfflineCallsPosted();
    }

}
