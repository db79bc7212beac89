/*
 * Performs one HTTP call to the DeployPlus server off the main thread and yields the response body
 * as a UTF-8 string, or null on any failure. The caller builds it with a listener and a context,
 * sets the method path, optional query parameters and an optional JSON body, then calls execute.
 * doInBackground reads these fields, so the setters must run before execute. The request address
 * is the server meta-data from the manifest, followed by the method and the encoded query.
 */
package de.symetix.deployplus.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import de.symetix.deployplus.DeployPlusApi;
import de.symetix.deployplus.DeployPlusApiListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the DeployPlus server calls: runs the call in the background and hands the
 * response body (null on any failure) to onPostExecute
 *
 */
public class DeployPlusApiRequest extends AsyncTask<Void, Void, String> {

    /** Manifest meta-data that holds the address of the DeployPlus server */
    public static final String SERVER_META_DATA = "deployplus_server";

    /**
     * Exposed through getListener; doInBackground itself never calls it.
     */
    private DeployPlusApiListener listener;
    private Context context;
    private String method;
    private Map<String, String> params;
    private String postContent;

    /**
     * Constructor
     *
     * @param aListener
     * @param aContext
     */
    public DeployPlusApiRequest(DeployPlusApiListener aListener, Context aContext) {
        listener = aListener;
        context = aContext;
    }

    public void setMethod(String aMethod) {
        method = aMethod;
    }

    public void setParams(Map<String, String> aParams) {
        params = aParams;
    }

    public void setPostContent(String aPostContent) {
        postContent = aPostContent;
    }

    public DeployPlusApiListener getListener() {
        return listener;
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        try {
            // If this step fails, or any step below does, the catch returns null.
            String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_META_DATA);

            StringBuilder query = new StringBuilder();
            // Builds ?k=v&k=v in the map's iteration order, with each key and value URL-encoded
            // and a null value sent as empty; for example {q=a b} gives ?q=a+b.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&");
                    query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=");
                    query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(server + method + query).openConnection();
            connection.setConnectTimeout(DeployPlusApi.CONNECTION_TIMEOUT);
            connection.setReadTimeout(DeployPlusApi.CONNECTION_TIMEOUT);
            // Output is enabled only when there is a body, which turns the request into a POST;
            // without a body it stays a GET.
            if (postContent != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(postContent.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, gives null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the stream in 4096-byte chunks until read returns -1. The whole body is
                // then decoded as UTF-8 in one go, so multi-byte characters split across chunks
                // stay intact.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
