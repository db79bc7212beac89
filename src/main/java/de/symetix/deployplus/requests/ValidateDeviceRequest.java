package de.symetix.deployplus.requests;

import android.content.Context;

import de.symetix.deployplus.DeployPlusApiListener;
import de.symetix.deployplus.utils.Crypto;

/**
 * Checks deployplus server for device validation
 *
 */

public class ValidateDeviceRequest extends DeployPlusApiRequest {

    /**
     * Constructor
     *
     * @param aListener
     * @param aContext
     */
    public ValidateDeviceRequest(DeployPlusApiListener aListener, Context aContext) {
        super(aListener, aContext);

        String key = "CRYPTO_KEY_PLACEHOLDER";
        String s = Crypto.getMD5(key);
        Crypto crypto = new Crypto(key);

        String e = crypto.encrypt("SOS,123456,85");
        String dec = crypto.decrypt(e);

        setMethod("validateDevice");
    }

    /**
     * A null result means not validated; any non-null answer counts as validated, whatever its
     * content.
     */
    @Override
    protected void onPostExecute(String aResult) {
        // Validation result callback, refused when the server did not answer
        getListener().onValidateDeviceResult(aResult != null, aResult);
    }

}
