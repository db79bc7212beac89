/*
 * An activity that takes an APK address from its launching intent and downloads the file on a
 * background task while filling a progress bar. It then opens the system package installer on the
 * saved file. onCreate checks the address and starts DownloadTask, whose progress and result
 * callbacks update the status text and the bar on the main thread.
 */
package de.symetix.deployplus.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.deployplus.DeployPlusApi;
import de.symetix.deployplus.DeployPlusDefinitions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of an update with a progress bar and hands it to the package installer
 *
 */
public class InstallApk extends Activity {

  private TextView status;
  private ProgressBar progress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.install_apk);

    ((TextView) findViewById(R.id.screen_title)).setText(R.string.deployplus_update_title);
    status = (TextView) findViewById(R.id.screen_status);
    progress = (ProgressBar) findViewById(R.id.download_progress);

    String url = getIntent().getStringExtra(DeployPlusDefinitions.EXTRA_APP_URL);
    // A missing or empty address leaves the screen showing the invalid message and starts no
    // download.
    if (url == null || url.length() == 0) {
      status.setText(R.string.application_invalid);
      return;
    }

    status.setText(R.string.application_downloading);
    new DownloadTask().execute(url);
  }

  /**
   * Downloads the APK into the app's external files dir, publishing the progress in percent
   */
  private class DownloadTask extends AsyncTask<String, Integer, File> {

    @Override
    protected File doInBackground(String... pUrl) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(pUrl[0]).openConnection();
        connection.setConnectTimeout(DeployPlusApi.CONNECTION_TIMEOUT);
        connection.setReadTimeout(DeployPlusApi.CONNECTION_TIMEOUT);
        // A non-200 status gives null, which onPostExecute shows as a failed download.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          connection.disconnect();
          return null;
        }
        // This is -1 when the server sends no length. In that case no progress is published, and
        // the bar jumps to 100 only in onPostExecute.
        int length = connection.getContentLength();

        // The file name is fixed, so each download overwrites the previous one.
        File apk = new File(getExternalFilesDir(null), "update.apk");
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(apk);
        try {
          byte[] buffer = new byte[4096];
          long done = 0;
          for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            done += read;
            if (length > 0) {
              // done is a long so done * 100 cannot overflow on large files; for example,
              // 1,048,576 of 4,194,304 bytes gives 25.
              publishProgress((int) (done * 100 / length));
            }
          }
        } finally {
          out.close();
          in.close();
          connection.disconnect();
        }
        return apk;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    protected void onProgressUpdate(Integer... pPercent) {
      progress.setProgress(pPercent[0]);
    }

    @Override
    protected void onPostExecute(File pApk) {
      // A null file covers every failure in doInBackground, whether a bad status or an exception.
      if (pApk == null) {
        status.setText(R.string.application_download_failed);
        return;
      }
      progress.setProgress(100);
      status.setText(R.string.application_install);

      // ACTION_VIEW with the APK MIME type routes the file to the package installer.
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(Uri.fromFile(pApk), "application/vnd.android.package-archive");
      startActivity(install);
    }
  }
}
