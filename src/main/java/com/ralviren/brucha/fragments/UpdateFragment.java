/*
 * Offers an update through three choices: skip or tap the background to close, open the download
 * link in another app, or download the package directly and launch the system installer. The
 * direct path hides the buttons, shows a progress bar and runs an AsyncTask that saves the file in
 * the app's files directory, forwarding progress to the bar. On success the installer starts and
 * the hosting activity finishes; on failure the buttons return. Pausing cancels any running
 * download and closes the dialog.
 */
package com.ralviren.brucha.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.system.OSUtils;
import com.gamainmodule.R;

import java.io.File;
import java.util.UUID;

public class UpdateFragment extends BaseDialogFragment {

    private View mRootView;
    private ProgressBar mInstallDirectProgress;
    private Button mDownload;
    private Button mUpdate;
    private Button mCancel;
    /**
     * Held so onPause can cancel a download that is still running; it stays null until the first
     * direct download starts.
     */
    AsyncTask<String, Integer, Boolean> asyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_update, container, false);
        ((TextView) mRootView.findViewById(R.id.update_text)).setText(Resources.new_version_available);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // The root shares the skip handler, so a tap outside the buttons closes the dialog;
        // installDirect removes this while downloading.
        mRootView.setOnClickListener(onClickListener);
        mInstallDirectProgress = (ProgressBar) mRootView.findViewById(R.id.install_direct_progress);
        mCancel = (Button) mRootView.findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(onClickListener);
        mCancel.setText(Resources.skip);

        mDownload = (Button) mRootView.findViewById(R.id.btn_download);
        mDownload.setText(Resources.download);
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installDirect(DeviceInfoSingleton.getInstance().getDeviceInfo().app_download_direct);
            }
        });

        mUpdate = (Button) mRootView.findViewById(R.id.btn_update);
        mUpdate.setText("  " + Resources.download);
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If starting the viewer throws, for example when no app can open the link, the
                // code falls back to downloading the package directly.
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DeviceInfoSingleton.getInstance().getDeviceInfo().app_download_link)));

                } catch (Exception e) {
                    e.printStackTrace();
                    installDirect(DeviceInfoSingleton.getInstance().getDeviceInfo().app_download_direct);
                }
            }
        });
        return mRootView;
    }

    private void installDirect(final String directAppUrl) {
        // Hides every button and drops the background click handler, so the dialog cannot be
        // closed and a second download cannot start while this one runs.
        mInstallDirectProgress.setVisibility(View.VISIBLE);
        mDownload.setVisibility(View.GONE);
        mUpdate.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
        mRootView.setOnClickListener(null);
        // Kept in the app's own files, where no other app can replace it; made readable for the
        // installer.
        final String tmpFile = String.format("%s/%s%s", getActivity().getFilesDir(), UUID.randomUUID().toString(), ".apk");

        // The file path enters as the task's single parameter, while the URL is captured from the
        // method argument. tmpFile gets a fresh random name on each call, for example
        // <filesDir>/<uuid>.apk, so a retry writes a new file.
        asyncTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean success = false;
                try {
                    // Any exception leaves success false. Progress goes through publishProgress,
                    // so the bar is only updated in onProgressUpdate on the UI thread.
                    OSUtils.downloadFile(directAppUrl, params[0], new OSUtils.DownloadProgressListener() {
                        @Override
                        public void updateDownloadProgress(int progress) {
                            publishProgress(progress);
                        }
                    });
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                mInstallDirectProgress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                mInstallDirectProgress.setVisibility(View.GONE);

                // setReadable(true, false) grants read access to every user, not only the owner,
                // before the file URI goes to the installer. The hosting activity is finished
                // right after the launch.
                if (success && !isCancelled()) {
                    new File(tmpFile).setReadable(true, false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(tmpFile)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // Only the buttons come back; the background tap-to-close handler removed in
                    // installDirect stays off.
                    mDownload.setVisibility(View.VISIBLE);
                    mUpdate.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.VISIBLE);
                }
            }
        };

        asyncTask.execute(tmpFile);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the download thread. dismiss runs on every pause, so leaving
        // the screen always closes the prompt.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        dismiss();
    }
}
