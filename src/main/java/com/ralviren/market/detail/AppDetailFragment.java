/*
 * Asks the server for the app named by the "app_id" argument and, when the answer arrives, fills
 * the screen and wires its two install buttons. The installed label comes from a separate
 * "app_package" argument, checked on this device. The direct button downloads the APK on an
 * AsyncTask into this app's files, reporting the percent to the progress bar, and on success hands
 * the file to the package installer. The fragment's views and the progress bar are shared by the
 * request callback, the click handlers and the task.
 */
package com.ralviren.market.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.MarketApp;
import com.ralviren.market.MarketAppInfo;
import com.ralviren.market.system.IsPackageInstalled;
import com.ralviren.market.system.OSUtils;

import java.io.File;
import java.util.UUID;

/**
 * An app's detail: its information from the server for the "app_id" argument, with its store link
 * and a direct download that ends in the install intent.
 */
public class AppDetailFragment extends BaseFragment {
    private View rootView;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_app_detail, container, false);
        progress = (ProgressBar) rootView.findViewById(R.id.download_progress);
        API.prepareRequest("GetMarketAppInfo")
                .putParam("app_id", getArguments().getString("app_id"))
                .execute(new API.ApiListener<MarketApp>() {
                    @Override
                    public void loadComplete(MarketApp result) {
                        // The answer can arrive after the fragment has left its activity; then, or
                        // when it carries no app info, nothing is shown.
                        if (getActivity() != null && result.getMarketAppInfo() != null) {
                            showInfo(result.getMarketAppInfo());
                        }
                    }

                    @Override
                    public void loadError(String errorMessage) {
                    }
                });
        return rootView;
    }

    private void showInfo(final MarketAppInfo info) {
        setTitle(info.getTitle());
        ((TextView) rootView.findViewById(R.id.app_title)).setText(info.getTitle());
        ((TextView) rootView.findViewById(R.id.description)).setText(info.getFullDescription());
        ((TextView) rootView.findViewById(R.id.viewed)).setText(info.getVieved());
        ((TextView) rootView.findViewById(R.id.downloaded)).setText(Resources.download + ": " + info.getDownloaded());
        // The logo loads from its URL asynchronously, through the ImageLoader instance.
        ImageLoader.getInstance().displayImage(info.getLogo512x512(), (ImageView) rootView.findViewById(R.id.logo));

        TextView installed = (TextView) rootView.findViewById(R.id.is_app_installed);
        // The installed state is read once, when the info is shown, and is not updated if the app
        // is installed later.
        if (new IsPackageInstalled(getActivity()).check(getArguments().getString("app_package"))) {
            installed.setText(Resources.installed);
            installed.setTextColor(getResources().getColor(R.color.primary_color_green_dark));
        } else {
            installed.setText(Resources.not_installed);
            installed.setTextColor(getResources().getColor(R.color.primary_color_orange_dark));
        }

        Button google = (Button) rootView.findViewById(R.id.install_google);
        google.setText(Resources.install_google);
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link opens in whatever app handles it through ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getGoogleLink())));
            }
        });

        final Button direct = (Button) rootView.findViewById(R.id.install_direct);
        direct.setText(Resources.install_direct);
        direct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the download starts so that a second tap cannot
                // start another download into another file; onPostExecute enables it again whether
                // the download worked or not.
                direct.setEnabled(false);
                installDirect(info.getDirectLink());
            }
        });
    }

    private void installDirect(final String url) {
        progress.setVisibility(View.VISIBLE);
        // Kept in the app's own files, where no other app can replace it; made readable for the
        // installer.
        final String tmpFile = String.format("%s/%s%s", getActivity().getFilesDir(), UUID.randomUUID().toString(), ".apk");
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // params[0] is the tmpFile path passed to execute().
                    OSUtils.downloadFile(url, params[0], new OSUtils.DownloadProgressListener() {
                        @Override
                        public void updateDownloadProgress(int progress) {
                            // publishProgress hands the percent from the background thread to
                            // onProgressUpdate on the main thread.
                            publishProgress(progress);
                        }
                    });
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is a percent from 0 to 100, as OSUtils computes it.
                progress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progress.setVisibility(View.GONE);
                rootView.findViewById(R.id.install_direct).setEnabled(true);
                // The install intent is sent only if the download worked and the fragment still
                // has an activity.
                if (success && getActivity() != null) {
                    // Passing false as the second argument makes the file readable by every app,
                    // not just this one.
                    new File(tmpFile).setReadable(true, false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The package-archive MIME type is what routes the intent to the system
                    // installer.
                    intent.setDataAndType(Uri.fromFile(new File(tmpFile)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }.execute(tmpFile);
    }
}
