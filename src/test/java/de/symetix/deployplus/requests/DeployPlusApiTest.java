/*
 * Checks the DeployPlus client against the local stub server and on its own. DeployPlusApi queues
 * requests and runs them one at a time, reporting each to the listeners given to addListener,
 * which Recorder logs in order. waitForCalls lets real time pass and drains the main looper until
 * enough callbacks have come. Other tests feed UpdateCheckRequest answers directly, and check the
 * round trip of Crypto.
 */
package de.symetix.deployplus.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.symetix.deployplus.DeployPlusApi;
import de.symetix.deployplus.DeployPlusApiListener;
import de.symetix.deployplus.DeployPlusCall;
import de.symetix.deployplus.utils.Crypto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.deployplus.DeployPlusServer;

@RunWith(RobolectricTestRunner.class)
public class DeployPlusApiTest {

    /** Records the callbacks in the order they come */
    private static class Recorder implements DeployPlusApiListener {
        /**
         * A callback that never comes leaves this list short, which the string comparisons then
         * show.
         */
        final List<String> calls = new ArrayList<String>();

        public void onOfflineCallsPosted() {
            calls.add("posted");
        }

        public void onUpdateAvailable(String pAppUrl) {
            calls.add("update " + pAppUrl);
        }

        public void onValidateDeviceResult(boolean pSuccess, String pMessage) {
            calls.add("validate " + pSuccess + " " + pMessage);
        }
    }

    @Test
    public void requestsRunOneAfterAnotherAndReachTheirCallbacks() throws Exception {
        File builds = Files.createTempDirectory("builds").toFile();
        // The stub offers this build, and its URL is expected in the update callback.
        Files.write(new File(builds, "de.symetix.base.datacheck-3.apk").toPath(), new byte[1]);
        List<String> posted = new ArrayList<String>();
        HttpServer server = DeployPlusServer.start(8089, builds, posted);
        try {
            Recorder recorder = new Recorder();
            DeployPlusApi api = new DeployPlusApi(RuntimeEnvironment.getApplication());
            api.addListener(recorder);

            // the stand-in validates no device: a refusal, after which the queue goes on
            api.validateDevice();
            api.checkForUpdate();
            api.postOfflineCalls();
            // the later requests wait until the first has delivered its result
            assertTrue(posted.isEmpty());

            waitForCalls(recorder, 3);
            assertEquals("[validate false null, update http://localhost:8089/builds/de.symetix.base.datacheck-3.apk, posted]",
                    recorder.calls.toString());
            // Exactly one body reached the server, from postOfflineCalls.
            assertEquals(1, posted.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void offlineCallsArePostedAsJson() throws Exception {
        List<String> posted = new ArrayList<String>();
        HttpServer server = DeployPlusServer.start(8089, Files.createTempDirectory("builds").toFile(), posted);
        try {
            List<DeployPlusCall> calls = new ArrayList<DeployPlusCall>();
            for (int build = 1; build <= 2; build++) {
                DeployPlusCall call = new DeployPlusCall();
                call.setApp("de.symetix.base.datacheck");
                call.setBuild(build);
                calls.add(call);
            }
            Recorder recorder = new Recorder();
            // execute() returns before the reply; the result comes through the listener once the
            // main looper runs.
            new PostOfflineCallsRequest(recorder, RuntimeEnvironment.getApplication(), calls).execute();

            waitForCalls(recorder, 1);
            // The body is a JSON object whose "calls" array keeps the order of the list.
            JSONArray body = new JSONObject(posted.get(0)).getJSONArray("calls");
            assertEquals(2, body.length());
            assertEquals(1, body.getJSONObject(0).getInt("build"));
            assertEquals(2, body.getJSONObject(1).getInt("build"));
        } finally {
            server.stop(0);
        }
    }

    private static void waitForCalls(Recorder recorder, int count) throws InterruptedException {
        // Gives up after 200 rounds (about 10 s of real time) without failing; the assertions that
        // follow show a timeout as missing calls.
        for (int i = 0; i < 200 && recorder.calls.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void updateCheckPassesOnlyHttpUrlsOfAnAvailableUpdate() {
        Recorder recorder = new Recorder();
        UpdateCheckRequest request = new UpdateCheckRequest(recorder, RuntimeEnvironment.getApplication(), new DeployPlusCall());

        // Only the first answer passes a URL: code 200, status true and an https URL. The ftp URL,
        // status false, code 500, text that is not JSON and null each give
        // onUpdateAvailable(null).
        request.onPostExecute("{\"code\":200,\"status\":true,\"url\":\"https://host/app.apk\"}");
        request.onPostExecute("{\"code\":200,\"status\":true,\"url\":\"ftp://host/app.apk\"}");
        request.onPostExecute("{\"code\":200,\"status\":false,\"url\":\"http://host/app.apk\"}");
        request.onPostExecute("{\"code\":500,\"status\":true,\"url\":\"http://host/app.apk\"}");
        request.onPostExecute("not json");
        request.onPostExecute(null);

        assertEquals("[update https://host/app.apk, update null, update null, update null, update null, update null]",
                recorder.calls.toString());
    }

    @Test
    public void cryptoDecryptsWhatItEncrypted() {
        // The well-known MD5 of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.getMD5("abc"));

        Crypto crypto = new Crypto("secret");
        String encrypted = crypto.encrypt("SOS,123456,85");
        assertNotEquals("SOS,123456,85", encrypted);
        // The result uses only the Base64 alphabet.
        assertTrue(encrypted.matches("[A-Za-z0-9+/=]+"));
        assertEquals("SOS,123456,85", crypto.decrypt(encrypted));
        String again = crypto.encrypt("SOS,123456,85");
        // Equal inputs give different outputs, yet both decrypt.
        assertNotEquals("the same text encrypts differently each time", encrypted, again);
        assertEquals("SOS,123456,85", crypto.decrypt(again));
        // A wrong key may either return other text or throw; decryptOrNull turns a throw into
        // null, so both cases fail the equality.
        assertNotEquals("SOS,123456,85", decryptOrNull(new Crypto("other"), encrypted));
    }

    /**
     * Only a RuntimeException is turned into null; checked exceptions cannot come from decrypt
     * here.
     */
    private static String decryptOrNull(Crypto crypto, String encrypted) {
        try {
            return crypto.decrypt(encrypted);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
