/*
 * Runs the app's main screen: a toolbar, an ad banner and one fragment container, plus a SIP media
 * stream shown inside the toolbar. onCreate binds GCMService, builds the toolbar and banner, and
 * on a fresh start shows MenuFragment and maybe help. It then reuses or obtains a GCM token and
 * sends it, opens a chat when launched from a push, runs update and rating checks, starts the
 * minute ping and location updates, and registers with SIP. mCurrentFragment is shared by
 * setCurrentFragment, the service connection and onSaveInstanceState, so whichever fragment is
 * current receives GCM UI updates. Streaming starts from a toolbar tap through the camera chooser
 * and switchCamera, and ends through stopStream, the SIP error listener or onStop.
 */
package com.ralviren.brucha;

import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviren.LocationToSendListener;
import com.ralviren.PingReceiver;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChangeNameFragment;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ChooseCamFragment;
import com.ralviren.brucha.fragments.GCMService;
import com.ralviren.brucha.fragments.HelpFragment;
import com.ralviren.brucha.fragments.ImNewMessagesFragment;
import com.ralviren.brucha.fragments.MenuFragment;
import com.ralviren.brucha.fragments.MyFollowersDialogFragment;
import com.ralviren.brucha.fragments.UpdateFragment;
import com.ralviren.brucha.fragments.UserInfoFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.AnalyticsActivity;
import com.ralviren.brucha.registration.DeviceInfo;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.brucha.search.Getuserinfobyid;
import com.ralviren.brucha.search.User;
import com.ralviren.brucha.voip.SipEngineV2;
import com.ralviren.brucha.voip.SipUiListener;
import com.ralviren.gcm.GcmUiUpdateListener;
import com.gamainmodule.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public class FragmentActivity extends AnalyticsActivity {


    /**
     * Null until the bound service connects, which happens after onCreate returns, so every use
     * outside the connection checks for null.
     */
    private GCMService mService;
    private boolean isBound;
    /**
     * Set once the service has connected; onDestroy unbinds only when it is true.
     */
    private boolean isGCMBound;

    /**
     * On connect, takes the service from its local binder and makes the fragment current at that
     * moment its UI listener, so a fragment chosen before binding finished still gets updates. A
     * disconnect leaves mService in place.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            GCMService.LocalBinder binder = (GCMService.LocalBinder) service;
            mService = binder.getService();
            // The cast needs mCurrentFragment to be null or a GcmUiUpdateListener; later fragment
            // changes go through setCurrentFragment, which checks the type.
            mService.setListener((GcmUiUpdateListener)mCurrentFragment);
            isGCMBound = true;

        }

        public void onServiceDisconnected(ComponentName className) {
        }

    };

    /**
     * User and device data from DeviceInfoSingleton, read by the title, version check, rating
     * link, token upload, ping receiver and location sender.
     */
    protected DeviceInfo info;
    private FrameLayout mActionBarFrameLayout;

    GoogleCloudMessaging gcm;
    /**
     * Sender id passed to gcm.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "GCMDemo";

    /**
     * GCM token, taken from preferences by getRegistrationId or from a fresh registration, and
     * uploaded by sendToken.
     */
    String regId;
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The app version is stored next to the token so getRegistrationId can discard a token saved
     * under another version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Toolbar mActionBar;

    /**
     * Static, so it points at the title view of the most recently created activity; initActionBar
     * reassigns it each time and every setTitle overload writes to it.
     */
    public static TextView title;

    /**
     * Exposed through getInterstitial; no ad is loaded into it here.
     */
    final InterstitialAd interstitial = new InterstitialAd(this);
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls stay paired.
     */
    PingReceiver pingReceiver;

    public InterstitialAd getInterstitial() {
        return interstitial;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout is inflated into a fullscreen
        // window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_fragment_layout);
        // A resource boolean decides whether the screen is locked to portrait.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = new Intent(this, GCMService.class);
        // Binding finishes asynchronously, so mService stays null for the rest of onCreate.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Must come before initActionBar, which reads info.user_name for the title.
        this.info = DeviceInfoSingleton.getInstance().getDeviceInfo();
        initActionBar();
        initBanners();
        // Only on a fresh start; on recreation the framework restores the fragments, and replacing
        // them here would discard the restored screen.
        if (savedInstanceState == null) {
            setFragment();
            showHelp();
        }

        // When checkPlayServices fails it has already shown a dialog or finished the activity, and
        // no GCM work is done this launch.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = getRegistrationId(this);

            // An empty id means nothing is stored or it was stored under another app version; then
            // a new one is requested in the background, otherwise the saved token is uploaded
            // again on every launch.
            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                sendToken();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // A launch from a push carries a "push" bundle with receiver id, receiver device id and
        // name; these seed the chat arguments, and loadInfoUser adds the profile fields before
        // opening the chat.
        if(getIntent().getExtras()!=null) {
            if (getIntent().getExtras().containsKey("push")) {
                Log.d("PUSH", "Is push");

                final Bundle push = getIntent().getExtras().getBundle("push");

                final Bundle chatArgs = new Bundle();
                Log.d("PUSH", chatArgs.toString());
                chatArgs.putString("deviceId", push.getString("receiver_device_id"));
                chatArgs.putString("userId", push.getString("receiver_id"));
                chatArgs.putString("name", push.getString("name"));
                loadInfoUser(push.getString("receiver_id"), chatArgs);


            }
        }
        // Each check reads info or global data and starts its own request or dialog; none waits
        // for another.
        checkVersion();
        sendFriendsToServer();
        checkVote();
        // ACTION_TIME_TICK is broadcast once a minute and only to receivers registered in code, so
        // the receiver runs every minute while this activity exists.
        pingReceiver = new PingReceiver(info.user_id);
        registerReceiver(pingReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        sendLocation(info.user_id);
        try {
            // SIP registration uses the account, password and host from string resources; on
            // devices below Lollipop the account name is replaced by a fixed one. A
            // LinphoneCoreException is only printed.
            SipEngineV2 sipEngine = SipEngineV2.getInstance(this);
            String user = getString(R.string.aster_user);
            String password = getString(R.string.aster_password);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                user = "1002";
            }
             String domain =  getString(R.string.aster_host);
            sipEngine.registration(user, password, domain);

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }





    }

    /**
     * Gson-shaped holder for a list of users under the key getuserinfobyid; loadInfoUser parses
     * into Getuserinfobyid.
     */
    public static class UserInfo{
        public List<User> getuserinfobyid;
    }



    /**
     * Fetches a user's profile by id, adds language, country, city, avatar and stream to chatArgs,
     * then opens ChatFragment on the back stack with those arguments. An unknown user (an empty
     * list) opens nothing; a failed load says the server cannot be reached.
     */
    public void loadInfoUser(String userId, final Bundle chatArgs){
        API.Builder builder = API.prepareRequest("GetUserInfoById");
        builder.putParam("user_id", userId);
        // The callback runs after the request finishes, so the fragment transaction is committed
        // from it rather than from the caller.
        builder.execute(new API.JsonResult() {
            @Override
            public void loadComplete(String json) {

                Gson gson = new Gson();
                Getuserinfobyid users = gson.fromJson(json, Getuserinfobyid.class);
                // Only the first user in the list is used; an empty list ends the call silently.
                if (users.getuserinfobyid.isEmpty()) return;
                User user = users.getuserinfobyid.get(0);
                chatArgs.putString("lang", user.language);
                chatArgs.putString("loc", user.country);
                chatArgs.putString("city", user.city);
                chatArgs.putString("avatar", user.avatar);
                chatArgs.putString("stream", user.stream);

                ChatFragment chatFragment = new ChatFragment();
                chatFragment.setArguments(chatArgs);
                // Added to the back stack, so Back returns to the screen shown before the chat.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_frame, chatFragment).commit();
            }

            @Override
            public void loadError(String error) {
                Toast.makeText(FragmentActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Requests updates from both network and GPS with zero minimum time and distance, so every fix
     * reaches LocationToSendListener. Each request has its own try so a missing provider or denied
     * permission on one still lets the other register; both failures are ignored.
     */
    void sendLocation(String user_id){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationToSendListener(this, user_id, locationManager);
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        } catch (Exception ex) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        } catch (Exception ex) {
        }
    }

    /**
     * Counts launches until the user has rated or declined. The count is incremented first, then
     * read; once that value exceeds 10 the dialog appears on every launch. Yes opens the download
     * link in a chooser and marks the vote done, No only marks it done, and Later changes nothing,
     * so the dialog comes back next launch.
     */
    private void checkVote() {
        if (!VoteApp.isVote(this)) {
            VoteApp.incrementCount(this);
            final int count = VoteApp.getCount(this);
            if (count > 10) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Resources.like_vote);
                builder.setPositiveButton(Resources.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.app_download_link));
                        startActivity(Intent.createChooser(browserIntent, ""));
                        VoteApp.setVote(FragmentActivity.this, true);
                    }
                });
                builder.setNeutralButton(Resources.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoteApp.setVote(FragmentActivity.this, true);
                    }
                });
                builder.setNegativeButton(Resources.later, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

    /**
     * Only the exact string "1" shows the update dialog; null or any other value shows nothing.
     */
    private void checkVersion() {
        String newVersion = info.new_version_available;
        if (newVersion != null && newVersion.equals("1")) {
            UpdateFragment fragment = new UpdateFragment();
            fragment.show(getFragmentManager(), "update");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Ends a running stream when the activity leaves the screen, clearing the preview view first.
     * Unlike stopStream it runs directly, does not delete the server stream and shows no snackbar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            SipEngineV2 sipEngine = SipEngineV2.getInstance(this);
            if(sipEngine.isStream()) {
                if(mActionBarFrameLayout!=null) mActionBarFrameLayout.removeAllViews();
                sipEngine.stopStream();
            }

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment currently in the main frame, used as GCM listener and saved in
     * onSaveInstanceState.
     */
    private Fragment mCurrentFragment;

    /**
     * Routes GCM UI updates to the new fragment when it implements GcmUiUpdateListener and clears
     * the listener otherwise, so a replaced fragment stops getting updates. Before the service
     * connects the fragment is only stored, and onServiceConnected picks it up.
     */
    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
        if (mCurrentFragment instanceof GcmUiUpdateListener) {
            if (mService != null) mService.setListener((GcmUiUpdateListener) mCurrentFragment);
        }else{
            if (mService != null)  mService.setListener(null);
        }



    }

    /**
     * Display rotation in degrees, updated in onConfigurationChanged and passed to the SIP core.
     */
    private int orientationDegrees = 0;

    /**
     * Makes the toolbar frame unclickable for 5 seconds to block repeated taps while the stream
     * starts. The server-side stream is deleted first and the new call starts only when that
     * request succeeds; an error ends quietly. Nothing starts if a stream is already running.
     */
    public void switchCamera(final int i) {
        mActionBarFrameLayout.setClickable(false);
        mActionBarFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBarFrameLayout.setClickable(true);
            }
        }, 5000);
        delVideoStream(new API.ErrorListener() {
            @Override
            public void loadComplete() {
        try {
            SipEngineV2 sipEngineV2 = SipEngineV2.getInstance(FragmentActivity.this);
            LinphoneCore linphoneCore = sipEngineV2.getCore();
            if (!sipEngineV2.isStream()) {
                sipEngineV2.setStreamUiListener(streamUiListener);
                // The stream goes to the conference at the SIP address built from the user's own
                // id.
                LinphoneCall streamCall = sipEngineV2.streamCallToConference(SipEngineV2.getSipFromId(FragmentActivity.this, DeviceInfoSingleton.getInstance().getDeviceInfo().user_id));
                String postmessage;
                // i indexes the cameras returned by retrieveCameras; a negative i or i equal to
                // the camera count both mean audio only, with no preview surface.
                if (i >= 0) {
                    AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
                    // With two cameras, i equal to 2 means audio only while 0 or 1 picks that
                    // camera; its frontFacing flag only chooses the message text.
                    if (i == cameras.length) {
                        postmessage = Resources.use_audio_only;
                    } else {
                        if (cameras[i].frontFacing) {
                            postmessage = Resources.use_front_cam;

                        } else {
                            postmessage = Resources.use_back_cam;
                        }

                    // The preview surface takes the frame's layout parameters and lives inside the
                    // toolbar frame, which stopStream and onStop empty with removeAllViews.
                    SurfaceView surfaceView = new SurfaceView(FragmentActivity.this);
                    surfaceView.setLayoutParams(mActionBarFrameLayout.getLayoutParams());
                    mActionBarFrameLayout.addView(surfaceView);
                    // The video device and preview window are set before the camera is enabled on
                    // the call.
                    linphoneCore.setVideoDevice(i);
                    linphoneCore.setPreviewWindow(surfaceView);
                    streamCall.enableCamera(true);
                    }
                } else {
                    postmessage = Resources.use_audio_only;
                }

                // The snackbar is anchored to the new-messages view in the toolbar.
                Snackbar.make(mNewMessages, postmessage, Snackbar.LENGTH_LONG).show();
            }

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
            }
            @Override
            public void loadError(String error) {
            }
        });
    }


    /**
     * Registered by switchCamera on the SIP engine; when the stream fails or is released it runs
     * the full teardown in stopStream.
     */
    private SipUiListener streamUiListener = new SipUiListener() {
        @Override
        public void onErrorOrRelease() {
            Log.d("StreamDebug", "onErrorOrRelease");
            try {
                SipEngineV2 sipEngine = SipEngineV2.getInstance(FragmentActivity.this);
                stopStream(sipEngine);


            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Maps the display rotation to degrees; an unmatched value keeps the previous degrees. During
     * a stream the camera is disabled, the core rotation set, then the camera enabled again, so
     * capture resumes with the new rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                orientationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                orientationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                orientationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                orientationDegrees = 270;
                break;
        }

        try {
            SipEngineV2 sipEngine = SipEngineV2.getInstance(this);
            LinphoneCore core = sipEngine.getCore();
            if (sipEngine.isStream()) {
                sipEngine.getStreamCall().enableCamera(false);
            }
            core.setDeviceRotation(orientationDegrees);
            if (sipEngine.isStream()) {
                sipEngine.getStreamCall().enableCamera(true);
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to delete this user's video stream; listener may be null, as stopStream
     * passes.
     */
    private void delVideoStream(API.ErrorListener listener) {
        API.Builder builder = API.prepareRequest("DelVideoStream");
        builder.execute(listener);
    }

    /**
     * Measured after the first layout and used as the slide distance by hideActionBar and
     * showActionBar.
     */
    private int mActionBarHeight = 0;
    /**
     * Guards the animations so a repeated hide or show call does nothing.
     */
    private boolean isActionBarHided = false;

    private void initActionBar() {

        mActionBar = (Toolbar) findViewById(R.id.action_bar);
        mActionBar.setKeepScreenOn(true);
        // Posted so it runs after layout; read earlier, the height is 0 and hiding would move the
        // toolbar by nothing.
        mActionBar.post(new Runnable() {
            @Override
            public void run() {
                mActionBarHeight = mActionBar.getMeasuredHeight();
            }
        });
        mActionBarFrameLayout = (FrameLayout) mActionBar.findViewById(R.id.actionBarFrame);
        setSupportActionBar(mActionBar);
        // A tap with no stream call opens the camera chooser, which cannot be dismissed by
        // cancelling; with a call running it stops the stream. SIP errors are shown as a toast.
        mActionBarFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    SipEngineV2 sipEngine = SipEngineV2.getInstance(FragmentActivity.this);
                    if (sipEngine.getStreamCall() == null) {
                        ChooseCamFragment fragment = new ChooseCamFragment();
                        fragment.setCancelable(false);
                        fragment.show(getFragmentManager(), "ChooseCameraFragment");
                    } else {
                        stopStream(sipEngine);
                        v.setClickable(true);
                    }
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                    Toast.makeText(FragmentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        title = (TextView) mActionBar.findViewById(R.id.title);
        title.setText(Resources.welcome + ", " + info.user_name + "!");
        // A name made only of digits gets the edit icon as a hint to set a real name; for example
        // "12345" shows it and "Ann" does not.
        if (info.user_name.matches("[0-9]+")) {
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit, 0, 0, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        mNewMessages = (TextView) mActionBar.findViewById(R.id.new_messages);
        myFollowers = (TextView) mActionBar.findViewById(R.id.my_followers);
    }

    /**
     * Slides the toolbar up by its measured height over 300 ms, only when it is shown.
     */
    public void hideActionBar() {
        if (!isActionBarHided) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mActionBar, "translationY", 0, -mActionBarHeight);
            objectAnimator.setDuration(300);
            objectAnimator.start();
        }
        isActionBarHided = true;
    }

    /**
     * Slides it back down over 100 ms, only when it was hidden.
     */
    public void showActionBar() {
        if (isActionBarHided) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mActionBar, "translationY", -mActionBarHeight, 0);
            animator.setDuration(100);
            animator.start();
        }
        isActionBarHided = false;
    }

    private TextView mNewMessages;

    /**
     * Runs on the UI thread whatever thread calls it, since it touches views: stops the engine
     * stream, clears the preview, deletes the server stream without a listener and shows a
     * snackbar.
     */
    private void stopStream(final SipEngineV2 sipEngine) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sipEngine.stopStream();
                mActionBarFrameLayout.removeAllViews();
                delVideoStream(null);
                Snackbar.make(mNewMessages, Resources.cam_not_use, Snackbar.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Empty text hides the badge; any other text, "0" included, is shown. Calls before
     * initActionBar are ignored because the view is still null.
     */
    public void setMessagesCount(String count) {
        if (mNewMessages != null) {
            if (count.isEmpty()) {
                mNewMessages.setText("");
                mNewMessages.setVisibility(View.GONE);

            } else {
                mNewMessages.setText(count);
                mNewMessages.setVisibility(View.VISIBLE);
            }
        }
    }

    private TextView myFollowers;

    /**
     * Unlike setMessagesCount, "0" also hides the badge.
     */
    public void setFollowersCount(String count) {
        if (myFollowers != null) {
            if (count.isEmpty() || count.equals("0")) {
                myFollowers.setText("");
                myFollowers.setVisibility(View.GONE);

            } else {
                myFollowers.setText(count);
                myFollowers.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows or removes the edit icon left of the title.
     */
    public void setTitleEditable(boolean set) {
        if (set) {
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit, 0, 0, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    /**
     * When titleIsWelcome, a title tap opens the user profile for UserID if chat equals "chat" and
     * the rename dialog otherwise, so chat must not be null then; otherwise the title is made
     * inert. The badge listeners are rebound on every call and the edit icon is always cleared.
     */
    public void setTitle(String title, boolean titleIsWelcome, final String chat, final String UserID) {

        if (titleIsWelcome) {
            this.title.setClickable(true);
            this.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(chat.equals("chat")){
                        DialogFragment frag =  new UserInfoFragment();
                        Bundle args = new Bundle();
                        args.putString("user_id",UserID);
                        frag.setArguments(args);
                        frag.show(getFragmentManager(),"userinfoprofile");

                    }else
                    {
                    ChangeNameFragment fragment = new ChangeNameFragment();
                    fragment.show(getFragmentManager(), "");
                    }
                }
            });
        }else{
            this.title.setClickable(false);
            this.title.setOnClickListener(null);
        }


        mNewMessages.setClickable(true);
        mNewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImNewMessagesFragment fragment = new ImNewMessagesFragment();
                fragment.show(getFragmentManager(), "newMessages");
            }
        });

        myFollowers.setClickable(true);
        myFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFollowersDialogFragment fragment = new MyFollowersDialogFragment();
                fragment.show(getFragmentManager(), "myFollowers");
            }
        });
        this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.title.setText(title);
    }
    /**
     * Same as the four-argument version, except a welcome title tap always opens the rename
     * dialog.
     */
    public void setTitle(String title, boolean titleIsWelcome) {

        if (titleIsWelcome) {
            this.title.setClickable(true);
            this.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeNameFragment fragment = new ChangeNameFragment();
                    fragment.show(getFragmentManager(), "");
                }
            });
        }else{
            this.title.setClickable(false);
            this.title.setOnClickListener(null);
        }

        mNewMessages.setClickable(true);
        mNewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImNewMessagesFragment fragment = new ImNewMessagesFragment();
                fragment.show(getFragmentManager(), "newMessages");
            }
        });

        myFollowers.setClickable(true);
        myFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFollowersDialogFragment fragment = new MyFollowersDialogFragment();
                fragment.show(getFragmentManager(), "followers");
            }
        });
        this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.title.setText(title);
    }


    /**
     * Changes only text and icon; click listeners set earlier stay in place.
     */
    public void setTitle(String title) {
        this.title.setText(title);
        this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }



    /**
     * Loads one ad request into the layout's banner view.
     */
    private void initBanners() {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }


    /**
     * Stores the current fragment's class name and arguments under "name" and "args";
     * mCurrentFragment must be set by then.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", mCurrentFragment.getClass().getName());
        outState.putBundle("args", mCurrentFragment.getArguments());


    }

    /**
     * Unbinds only after a connection was made, unregisters the ping receiver paired with onCreate
     * and destroys the SIP engine.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isGCMBound) {
            unbindService(mConnection);
        }
        unregisterReceiver(pingReceiver);
        try {
            SipEngineV2 sipEngine = SipEngineV2.getInstance(this);
            sipEngine.destroy();
        } catch (LinphoneCoreException e) {
           e.printStackTrace();
        }
    }

    /**
     * Registration blocks, so it runs in doInBackground and stores the token with the current app
     * version. onPostExecute runs on the UI thread and calls sendToken whether or not registration
     * succeeded.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(FragmentActivity.this);
                    }
                    regId = gcm.register(SENDER_ID);

                    storeRegistrationId(FragmentActivity.this, regId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            public void onPostExecute(Object msg) {
                super.onPostExecute(msg);
                sendToken();
            }

        }.execute(null, null, null);
    }


    /**
     * Pairs this device id with the current token; no result is handled.
     */
    final void sendToken() {
        API.Builder sendToken = API.prepareRequest("UpdateUserGcmToken");
        sendToken.putParam("device_id", info.device_id)
                .putParam("gcm_token", regId)
                .execute();
    }

    /**
     * Called from the background thread in registerInBackground; commit writes synchronously, so
     * the token and version are saved before sendToken runs.
     */
    final void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog, any other
     * error finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no token is stored or the stored app version differs from the current one. A
     * missing version reads as Integer.MIN_VALUE, which never equals a real version code, so a
     * token without a version is treated as stale.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        Log.d(TAG, "Registration found.");
        return registrationId;
    }

    /**
     * The activity's own preferences file, named by the class's simple name, shared by
     * storeRegistrationId and getRegistrationId.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(FragmentActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads this package's versionCode; a lookup failure is rethrown unchecked, since the running
     * app's own package is always installed.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the owner id and every friend id under "fid" in one request, only when the list is
     * non-empty.
     */
    private void sendFriendsToServer() {
        List<String> friends = GlobalData.getFriends();
        if (friends.size() > 0) {
            API.prepareRequest("friendslist").putParam("ownerid", info.user_id).putAll("fid", friends).execute();
        }
    }

    /**
     * Shows help only while the camera setting is off.
     */
    private void showHelp() {
        if (SettingsManager.getCameraSetting(this) == SettingsDialog.Camera.CAMERA_OFF) {
            new HelpFragment().show(getFragmentManager(), "Help");
        }
    }

    /**
     * Puts a MenuFragment in the main frame without a back-stack entry, so Back from it leaves the
     * activity; mCurrentFragment is set directly, leaving the GCM listener to onServiceConnected.
     */
    protected void setFragment() {
        mCurrentFragment = new MenuFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.main_frame, mCurrentFragment).commit();
    }

}
