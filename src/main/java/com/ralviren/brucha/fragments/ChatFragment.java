/*
 * Shows a one-to-one chat with another user, next to an optional media panel that plays that
 * user's stream. onCreateView reads the partner's details from the arguments, finds or creates the
 * local user row in initChat, loads the stored messages into the inner adapter and fetches new
 * ones with getIM. sendIM posts the typed text and, on success, stores it locally and rebuilds the
 * adapter. The video switch calls startPlayer, which asks the server for the stream and shows it
 * as a photo slideshow, a video file or a SIP video call. While the fragment is resumed,
 * checkStream runs every 30 seconds and resets the panel when the stream code changes. The shared
 * messages list, adapter and dbId link these paths, so initChat has to run before any message is
 * stored.
 */
package com.ralviren.brucha.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.models.ApiIM;
import com.ralviren.brucha.models.CountNewIM;
import com.ralviren.brucha.models.GetVideoStream;
import com.ralviren.brucha.models.Message;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.brucha.voip.SipEngineV2;
import com.ralviren.brucha.voip.SipUiListener;
import com.ralviren.gcm.GcmUiUpdateListener;
import com.ralviren.texttospeech.TTS;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class ChatFragment extends BaseFragment implements GcmUiUpdateListener{

    /**
     * Static, so one countdown is shared by every instance of the fragment; each call to
     * showTimerMesseger replaces it with a new one.
     */
    private static CountDownTimer showTimerMesseger;
    public static final String videoAction = SettingsDialog.videoAction;
    private ImageButton button;
    private EditText editText;
    private ListView listView;
    private List<Message> messages;
    private BaseChatAdapter adapter;
    private String myId;
    /**
     * Local database row id of the chat partner, set by initChat. Sent and received messages are
     * saved and reloaded under this id.
     */
    private long dbId;
    private String avatar, name;
    private String myDeviceId;
    /**
     * stream holds the partner's stream code from the arguments, or empty when none is given. The
     * codes "1" to "5" pick the switch icon, and checkStream replaces the code when the server
     * reports a different one.
     */
    private String receiver_id, lang, loc, city, stream;
    private View rootView;
    private LinearLayout sendMessageBar;
    /**
     * Filled in only after the first layout pass, by the runnable posted below. Until then it is
     * 0, so an early full-screen toggle slides the bar by 0 pixels.
     */
    private int mSendMessageBarHeight = 0;
    private boolean isFullScreen = false;
    /**
     * Together with isFullScreen, this decides whether hideButtonsLater shows the full-screen
     * button and later hides it again.
     */
    private boolean areButtonsHided = false;


    /**
     * Icon shown on the video switch while video is off. The stream code sets it, and startPlayer
     * sets it again from the stream type it receives. offImageResource is shown while video is on.
     */
    private int onImageResource;

    private LinphoneCall currentCall;

    private SettingsDialog.Mic micState;
    private SettingsDialog.Video videoState;

    private VideoView mFileVideoView;
    private SurfaceView mLinphoneVideoView;
    private ImageView mImageView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    private FloatingActionButton fullScreenSwitch, videoSwitch;
    private int offImageResource = R.drawable.ic_slideshow_off;
    private DialogFragment reportDialog;


    /**
     * Redraws the rows from the current messages list. It is registered for both the chat action
     * and the TTS action.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * When a video broadcast arrives, the player is restarted unless video is off. Otherwise all
     * three media views are hidden and photosDisplaying is cleared, which ends the slideshow loop;
     * videoState itself is not changed here.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (videoState != SettingsDialog.Video.VIDEO_OFF) {
                startPlayer();
            } else {
                if (mLinphoneVideoView != null)
                    mLinphoneVideoView.setVisibility(View.GONE);

                if (mFileVideoView != null) {
                    mFileVideoView.stopPlayback();
                    mFileVideoView.setVisibility(View.GONE);
                }

                if (mImageView != null) mImageView.setVisibility(View.GONE);
                photosDisplaying = false;
            }
        }
    };
    Handler checkStreamHandler = new Handler();
    /**
     * Reschedules itself every 30 seconds. onResume starts it after a 30-second delay and onPause
     * removes it, so the stream is polled only while the fragment is resumed.
     */
    Runnable checkStreamRunnable = new Runnable() {
        @Override
        public void run() {
            checkStream();
            checkStreamHandler.postDelayed(this, 30000);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // setRetainInstance below keeps this instance across configuration changes, so onCreate
        // and these registrations run once for the fragment. onDestroy unregisters the receivers.
        getActivity().registerReceiver(chatReceiver, new IntentFilter(SettingsDialog.chatAction));
        getActivity().registerReceiver(videoReceiver, new IntentFilter(ChatFragment.videoAction));
        getActivity().registerReceiver(chatReceiver, new IntentFilter(SettingsDialog.ttsAction));
        setRetainInstance(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle has to be present. Only "stream" has a default: an empty string,
        // which sends the icon switch further down to its default branch and hides the video
        // switch.
        Bundle bundle = getArguments();
        myId = DeviceInfoSingleton.getInstance().getDeviceInfo().user_id;
        myDeviceId = DeviceInfoSingleton.getInstance().getDeviceInfo().device_id;
        receiver_id = bundle.getString("userId");
        name = bundle.getString("name");
        lang = bundle.getString("lang");
        loc = bundle.getString("loc");
        city = bundle.getString("city");
        avatar = bundle.getString("avatar");
        stream = bundle.getString("stream", "");


        rootView = inflater.inflate(R.layout.chat_fragment_layout, null);
        listView = (ListView) rootView.findViewById(R.id.message_list);
        setListViewTts();
        editText = (EditText) rootView.findViewById(R.id.message_text);

        sendMessageBar = (LinearLayout) rootView.findViewById(R.id.send_message_field);
        // The bar's measured height exists only after layout, so it is read in a runnable posted
        // to the view's queue.
        sendMessageBar.post(new Runnable() {
            @Override
            public void run() {
                mSendMessageBarHeight = sendMessageBar.getMeasuredHeight();
            }
        });

        editText.setHint(Resources.im_text);
        // The keyboard's send action does the same as the send button. Returning true consumes
        // only that action; other actions are passed on.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendIM();
                    hideSoftKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });

        button = (ImageButton) rootView.findViewById(R.id.send_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendIM();
                hideSoftKeyboard(getActivity());
            }
        });

        // initChat has to come first: getIM stores incoming messages under dbId and swaps in a new
        // adapter, so it relies on both being set.
        initChat();
        getIM();

        // The three media views are looked up before the SIP engine is fetched. If getInstance
        // throws, they stay assigned and only androidVideoWindowImpl stays null.
        try {
            mLinphoneVideoView = (SurfaceView) rootView.findViewById(R.id.player);
            mFileVideoView = (VideoView) rootView.findViewById(R.id.file_player);
            mImageView = (ImageView) rootView.findViewById(R.id.image_view);
            final LinphoneCore core = SipEngineV2.getInstance(getActivity()).getCore();
            // The video window wraps the SurfaceView. When the rendering surface is destroyed, the
            // listener clears the core's video window so the engine stops drawing into a dead
            // surface.
            androidVideoWindowImpl = new AndroidVideoWindowImpl(mLinphoneVideoView, null, new AndroidVideoWindowImpl.VideoWindowListener() {
                @Override
                public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl aVideoWindow, SurfaceView videoSurface) {
                    mLinphoneVideoView = videoSurface;
                }

                @Override
                public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl aVideoWindow) {
                    if (core != null) core.setVideoWindow(null);
                }

                @Override
                public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl aVideoWindow, SurfaceView videoSurface) {
                }

                @Override
                public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl aVideoWindow) {
                    core.setPreviewWindow(null);
                }
            });
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }


        setTitle(name, true, "chat", receiver_id);
        micState = SettingsManager.getMicSetting(getActivity());
        // Each new view starts with video off and outside full screen, whatever happened before,
        // because the media views are freshly inflated.
        videoState = SettingsDialog.Video.VIDEO_OFF;
        isFullScreen = false;

        fullScreenSwitch = (FloatingActionButton) rootView.findViewById(R.id.full_screen_switch);
        fullScreenSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Entering full screen hides the video switch and the message list and slides the
                // send bar down by its own height over 300 ms. hideButtonsLater then shows the
                // full-screen button for 5 seconds. Leaving full screen slides the bar back over
                // 100 ms and restores the list and the switch.
                isFullScreen = !isFullScreen;
                if (isFullScreen) {
                    areButtonsHided = true;
                    videoSwitch.setVisibility(View.GONE);
                    hideButtonsLater();
                    fullScreenSwitch.setImageResource(R.drawable.ic_action_minimize);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(sendMessageBar, "translationY", 0, mSendMessageBarHeight);
                    animator.setDuration(300);
                    animator.start();
                    listView.setVisibility(View.GONE);
                } else {
                    areButtonsHided = false;
                    videoSwitch.setVisibility(View.VISIBLE);
                    fullScreenSwitch.setImageResource(R.drawable.ic_action_maximize);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(sendMessageBar, "translationY", mSendMessageBarHeight, 0);
                    animator.setDuration(100);
                    animator.start();
                    listView.setVisibility(View.VISIBLE);
                }
            }

        });
        // In full screen, a tap on the root view shows the hidden full-screen button again for
        // another 5 seconds.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtonsLater();
            }
        });

        videoSwitch = (FloatingActionButton) rootView.findViewById(R.id.video_switch);
        videoSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVideoState();
            }
        });

        // The stream code selects the switch icon; unknown codes hide the switch
        switch (stream) {
            case "1":
                onImageResource = R.drawable.ic_video_on;
                videoSwitch.setImageResource(onImageResource);
                break;
            case "2":
                onImageResource = R.drawable.ic_slideshow_on;
                videoSwitch.setImageResource(onImageResource);
                break;
            case "3":
                onImageResource = R.drawable.ic_film_on;
                videoSwitch.setImageResource(onImageResource);
                break;
            case "4":
                onImageResource = R.drawable.ic_audio_on;
                videoSwitch.setImageResource(onImageResource);
                break;
            case "5":
                onImageResource = R.drawable.ic_iptv_on;
                videoSwitch.setImageResource(onImageResource);
                break;
            default:
                videoSwitch.setVisibility(View.GONE);
                break;
        }

        ImageButton micSwitch = (ImageButton) rootView.findViewById(R.id.mic_switch);
        micSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored mic state and the icon, tells listeners through a broadcast and
                // saves the setting. The speaker is then flipped from the core's current setting,
                // not set from micState.
                if (micState == SettingsDialog.Mic.MIC_OFF) {
                    micState = SettingsDialog.Mic.MIC_ON;
                    ((ImageButton) view).setImageResource(R.drawable.ic_mic_on);
                } else {
                    micState = SettingsDialog.Mic.MIC_OFF;
                    ((ImageButton) view).setImageResource(R.drawable.ic_mic_off);
                }
                Intent intent = new Intent(SettingsDialog.action);
                getActivity().sendBroadcast(intent);
                SettingsManager.storageMicSetting(getActivity(), micState);

                try {
                    SipEngineV2 sipEngine = SipEngineV2.getInstance(getActivity());
                    sipEngine.getCore().enableSpeaker(!sipEngine.getCore().isSpeakerEnabled());
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only the off icon is set here; in the on state the button keeps the image the layout
        // gives it.
        if (micState == SettingsDialog.Mic.MIC_OFF) {
            micSwitch.setImageResource(R.drawable.ic_mic_off);
        }

        // Fetches the badge counts now, and once more after about one second through the
        // countdown.
        onUpdateNumberMessenger();
        showTimerMesseger(1000);
        return rootView;
    }

    /**
     * Acts only in full screen while the button is hidden: it shows the button, then hides it
     * after 5 seconds if full screen is still on and nothing has hidden it in the meantime.
     * Example: a tap at 0 s shows the button. A second tap at 2 s does nothing, because
     * areButtonsHided is already false, so the button still hides at 5 s.
     */
    private void hideButtonsLater() {
        if (isFullScreen && areButtonsHided) {
            areButtonsHided = false;

            fullScreenSwitch.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFullScreen && !areButtonsHided) {
                        areButtonsHided = true;

                        fullScreenSwitch.setVisibility(View.GONE);
                    }
                }
            }, 5000);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The help dialog is shown when the camera setting is off. This runs after the view
        // exists, when the fragment manager is ready.
        if (SettingsManager.getCameraSetting(getActivity()) == SettingsDialog.Camera.CAMERA_OFF) {
            HelpFragment helpFragment = new HelpFragment();
            helpFragment.show(getFragmentManager(), "Help");
        }
    }

    /**
     * If video is on, it is turned off and the "on" icon comes back. Otherwise photosDisplaying is
     * set before startPlayer so a slideshow can loop. videoState becomes VIDEO_ON only once the
     * server's answer arrives, so a second tap before then calls startPlayer again.
     */
    private void changeVideoState() {
        try {
            if (videoState == SettingsDialog.Video.VIDEO_ON) {
                videoOff();

                fullScreenSwitch.setVisibility(View.GONE);
                videoSwitch.setImageResource(onImageResource);
                photosDisplaying = false;
            } else {
                photosDisplaying = true;

                fullScreenSwitch.setVisibility(View.VISIBLE);
                videoSwitch.setImageResource(offImageResource);
                startPlayer();
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides all three media views and ends the slideshow loop. SIP video is stopped only if the
     * engine reports video running. getInstance is called first, so if it throws, no state has
     * changed. The callers are onPause, checkStream, the SIP listener and the video switch.
     */
    void videoOff() throws LinphoneCoreException {
        SipEngineV2 sipEngine = SipEngineV2.getInstance(getActivity());
        LinphoneCore lc = sipEngine.getCore();
        videoState = SettingsDialog.Video.VIDEO_OFF;
        mLinphoneVideoView.setVisibility(View.GONE);
        mFileVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        photosDisplaying = false;

        if (sipEngine.isVideo()) {
            sipEngine.stopVideo();
            lc.setVideoWindow(null);
        }
    }

    /**
     * The TTS setting is read on each tap, so turning it on or off takes effect at once. The
     * spoken text is the tapped message's text, taken from adapter.getItem.
     */
    void setListViewTts() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsDialog.Tts ttsState = SettingsManager.getTtsSettings(getActivity());
                if (ttsState == SettingsDialog.Tts.TTS_ON) {
                    String message = adapter.getItem(position);
                    TTS.play(message);
                }

            }
        });
    }

    /**
     * Asks for the counts of new messages and followers, passing type "3" and the blocked users.
     * Positive counts go on the badges as numbers; zero or less clears a badge with an empty
     * string, e.g. ims = 3 shows "3" and ims = 0 shows nothing. On error the badges keep their
     * last values.
     */
    private void onUpdateNumberMessenger(){
        API.prepareRequest("CountNewIM")
                .putParam("type", "3")
                .putAll("user_id", GlobalData.getBlockedUsers())
                .execute(new API.ApiListener<CountNewIM>() {
                    @Override
                    public void loadComplete(CountNewIM newImsCount) {
                        int countIm = newImsCount.CountNewIM.ims;
                        if(countIm > 0){
                            setMessagesCount(countIm + "");
                        }else {setMessagesCount("");}
                        int countFollowers = newImsCount.CountNewIM.followers;
                        if(countFollowers > 0){
                            setFollowersCount(countFollowers + "");
                        }else {setFollowersCount("");}
                    }
                    @Override
                    public void loadError(String errorText) {}
                });
    }

    /**
     * The total time equals the tick interval, so with 1000 the timer finishes after about one
     * second and onFinish refreshes the counts once. onFinish does not restart the timer, so it
     * does not repeat.
     */
    private void showTimerMesseger(int milliseconds) {
        showTimerMesseger = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                showTimerMesseger.cancel();
                onUpdateNumberMessenger();
            }
        };
        showTimerMesseger.start();
    }

    /**
     * Stops the delivery-status polling and any speech, unregisters both receivers registered in
     * onCreate and stops SIP video.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (statusTimer != null) statusTimer.cancel();
        TTS.interruptTts();
        getActivity().unregisterReceiver(chatReceiver);
        getActivity().unregisterReceiver(videoReceiver);
        try {
            SipEngineV2 sipEngine = SipEngineV2.getInstance(getActivity());
            sipEngine.stopVideo();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text field is disabled while the request is in flight because insertImToBD reads the
     * sent text back from the field after success. Whitespace-only text sends nothing and just
     * re-enables the field. The button stays disabled until insertImToBD re-enables it or the
     * request fails.
     */
    private void sendIM() {
        editText.setEnabled(false);
        if (editText.getText().toString().trim().length() > 0) {
            button.setEnabled(false);
            API.prepareRequest("SendGCM")
                    .putParam("sender_device_id", myDeviceId)
                    .putParam("receiver_id", receiver_id)
                    .putParam("text", editText.getText().toString())

                    .execute(new API.ErrorListener() {
                        @Override
                        public void loadComplete() {
                            insertImToBD();
                            editText.setEnabled(true);
                        }

                        @Override
                        public void loadError(String errorText) {
                            // The text stays in the box, to be sent again.
                            editText.setEnabled(true);
                            button.setEnabled(true);
                            if (getActivity() != null) Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    });

        } else {
            editText.setEnabled(true);
        }

    }
    /**
     * Asks whether the partner's stream exists. When the returned "exist" code differs from
     * stream, it picks the matching icon, shows or hides the switch, turns video off and leaves
     * full-screen mode. Example: stream is "" and the server returns "3", so streamType is 2, the
     * film icon is chosen and the switch becomes visible. A parse failure or request error shows
     * the connection dialog.
     */
    public void checkStream() {
        API.Builder builder = API.prepareRequest("UserStreamExist");
        builder.putParam("app_user_id", receiver_id);
        builder.execute(new API.JsonResult() {
            @Override
            public void loadComplete(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json).getJSONObject("UserStreamExist");
                    if (!stream.equals(jsonObject.getString("exist"))) {
                        stream = jsonObject.getString("exist");

                        // Maps the codes "1" to "5" onto 0 to 4. Any other code becomes -1, which
                        // hides the switch.
                        int streamType;
                        switch (stream) {
                            case "1":
                                streamType = 0;
                                break;
                            case "2":
                                streamType = 1;
                                break;
                            case "3":
                                streamType = 2;
                                break;
                            case "4":
                                streamType = 3;
                                break;
                            case "5":
                                streamType = 4;
                                break;
                            default: streamType = -1;
                        }
                        switch (streamType) {
                            case 0:
                                onImageResource = R.drawable.ic_video_on;
                                videoSwitch.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                onImageResource = R.drawable.ic_slideshow_on;
                                videoSwitch.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                onImageResource = R.drawable.ic_film_on;
                                videoSwitch.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                onImageResource = R.drawable.ic_audio_on;
                                videoSwitch.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                onImageResource = R.drawable.ic_iptv_on;
                                videoSwitch.setVisibility(View.VISIBLE);
                                break;
                            default:
                                videoSwitch.setVisibility(View.GONE);
                                break;
                        }

                        // The flags are cleared so that full-screen state is not carried over to
                        // the new stream.
                        areButtonsHided = false;
                        isFullScreen = false;
                        videoOff();

                        fullScreenSwitch.setVisibility(View.GONE);
                        videoSwitch.setImageResource(onImageResource);
                        photosDisplaying = false;

                    }
                } catch (Exception e) {
                    DialogFragment dialog = new FragmentDialogConnect();
                    dialog.show(getFragmentManager(), "Dil1");
                }
            }

            @Override
            public void loadError(String errorText) {
                DialogFragment dialog = new FragmentDialogConnect();
                dialog.show(getFragmentManager(), "Dil1");
            }
        });
    }

    /**
     * Stores the sent text as an outgoing message: flag 1, and status 1, which the adapter shows
     * as delivered. The time is stored in seconds, e.g. 12,345,678 ms becomes 12,345. The list is
     * reloaded and a new adapter is set. Clearing the field, scrolling and re-enabling the button
     * run on the UI thread.
     */
    private void insertImToBD() {
        ContentValues cv = new ContentValues();
        long imTime = System.currentTimeMillis() / 1000L;
        cv.put("im", editText.getText().toString());
        cv.put("im_time", imTime);
        cv.put("user_id", String.valueOf(dbId));
        cv.put("flag", 1);
        cv.put("status", 1);
        GlobalData.addIm(cv);
        messages = GlobalData.getMessages(dbId);
        adapter = new BaseChatAdapter(getActivity());
        listView.setAdapter(adapter);
        runOnUI(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
                editText.setText("");
                button.setEnabled(true);
            }
        });

    }

    /**
     * A dbId of -1 means the partner has no local row yet, so one is inserted from the arguments
     * and its returned id is used. The messages are then reloaded, a new adapter is set and the
     * list scrolls to the last row.
     */
    private void initChat() {
        dbId = GlobalData.getUserId(receiver_id);

        if (dbId == -1) {
            ContentValues cv = new ContentValues();
            cv.put("user_name", name);
            cv.put("user_id", receiver_id);
            cv.put("language", lang);
            cv.put("country", loc);
            cv.put("city", city);
            cv.put("avatar", avatar);
            dbId = GlobalData.addUser(cv);
        }
        messages = GlobalData.getMessages(dbId);
        adapter = new BaseChatAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Fetches messages sent by the partner to this device, with type "3". Each one is stored as
     * incoming (flag 0, no status), and the list and adapter are rebuilt after each message. When
     * TTS is on, each message is read aloud in the order received. A null list means nothing new;
     * errors are ignored.
     */
    private void getIM() {
        API.prepareRequest("GetIM")
                .putParam("receiver_id", myId)
                .putParam("device_id", myDeviceId)
                .putParam("sender_id", receiver_id)
                .putParam("type", "3")

                .execute(new API.ApiListener<ApiIM>() {
                    @Override
                    public void loadComplete(ApiIM apiIM) {
                        if(apiIM.getim != null) {
                            for (ApiIM.IM im : apiIM.getim) {
                                ContentValues cv = new ContentValues();
                                cv.put("im", im.im_text);
                                cv.put("im_time", im.im_time);
                                cv.put("user_id", String.valueOf(dbId));
                                cv.put("flag", 0);
                                GlobalData.addIm(cv);
                                messages = GlobalData.getMessages(dbId);
                                adapter = new BaseChatAdapter(getActivity());
                                listView.setAdapter(adapter);
                                runOnUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(adapter.getCount() - 1);
                                    }
                                });
                                SettingsDialog.Tts ttsState = SettingsManager.getTtsSettings(getActivity());
                                if (ttsState == SettingsDialog.Tts.TTS_ON) {
                                    TTS.play(im.im_text);
                                }
                            }
                        }
                    }

                    @Override
                    public void loadError(String errorText) {
                    }
                });
    }

    /**
     * photosDisplaying gates each round of the slideshow loop. activityPaused starts true and only
     * onResume clears it, so no image is loaded before the first resume.
     */
    boolean photosDisplaying = true;
    boolean activityPaused = true;

    /**
     * Waits on a background thread, then on the UI thread asks for the stream again, but only if
     * photosDisplaying is still true. Turning video off during the wait therefore ends the loop.
     * An interrupted sleep is logged and the wait ends early.
     */
    protected void startPlayerWithTimer(final int millisecs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millisecs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if (photosDisplaying) startPlayer();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each round loads the single image whose URI is in user_stream_id, shows it and schedules
     * startPlayer 5 seconds later. If the stream is still a photo, that call comes back here,
     * which forms the loop. While paused, it skips loading but keeps scheduling, so the slideshow
     * continues after resume. A failed load does not reach onLoadingComplete, so no next round is
     * scheduled from it.
     */
    protected void displayImageRecursively(final GetVideoStream.VideoStream vs) {
        if (photosDisplaying) {
            if (!activityPaused) {
                ImageLoader loader = ImageLoader.getInstance();
                mImageView.setVisibility(View.VISIBLE);
                loader.loadImage(vs.user_stream_id, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        try {
                            mImageView.setImageBitmap(loadedImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startPlayerWithTimer(5000);
                    }
                });
            } else startPlayerWithTimer(5000);
        }
    }

    /**
     * A reply with error 1 leaves everything unchanged. Otherwise video is marked on and the
     * stream type picks the path: photo starts the slideshow, video plays the URI in the
     * VideoView, and cam places a SIP video call to the partner's conference. For any other type,
     * only the image view is hidden. Each path also sets the icon shown when video is later turned
     * off.
     */
    private void startPlayer() {
        API.prepareRequest("GetVideo")
                .putParam("user_id", receiver_id)
                .execute(new API.ApiListener<GetVideoStream>() {
                    @Override
                    public void loadComplete(GetVideoStream getVideoStream) {
                        if (getVideoStream != null && getVideoStream.GetVideo != null) {
                            GetVideoStream.VideoStream vs = getVideoStream.GetVideo;
                            if (vs.error == 1) return;
                            videoState = SettingsDialog.Video.VIDEO_ON;
                            if (vs.getStreamType() == GetVideoStream.StreamType.Photo) {
                                onImageResource = R.drawable.ic_slideshow_on;
                                displayImageRecursively(vs);
                            } else {
                                mImageView.setVisibility(View.GONE);
                                if (vs.getStreamType() == GetVideoStream.StreamType.Video) {
                                    onImageResource = R.drawable.ic_film_on;
                                    mFileVideoView.setVisibility(View.VISIBLE);
                                    mFileVideoView.setVideoURI(Uri.parse(vs.user_stream_id));
                                    mFileVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            fileMediaPlayer = mp;
                                        }
                                    });
                                    mFileVideoView.start();
                                } else if (vs.getStreamType() == GetVideoStream.StreamType.Cam) {
                                    onImageResource = R.drawable.ic_video_on;
                                    try {
                                        SipEngineV2 sipEngine = SipEngineV2.getInstance(getActivity());
                                        String sip = SipEngineV2.getSipFromId(getActivity(), receiver_id);
                                        LinphoneCall linphoneCall = sipEngine.videoCallToConference(sip);
                                        // The window is attached and the listener registered after
                                        // the call is placed, so that a release or error from the
                                        // engine turns video off here.
                                        sipEngine.getCore().setVideoWindow(androidVideoWindowImpl);
                                        sipEngine.getCore().enableSpeaker(true);
                                        mLinphoneVideoView.setVisibility(View.VISIBLE);
                                        sipEngine.setVideoUiListener(sipVideoListener);
                                        // A copy of the call's current parameters is changed to
                                        // enable video and passed to updateCall, so the running
                                        // call switches video on.
                                        LinphoneCallParams updatedParams = linphoneCall.getCurrentParamsCopy();
                                        updatedParams.setVideoEnabled(true);
                                        sipEngine.getCore().updateCall(linphoneCall, updatedParams);

                                    } catch (LinphoneCoreException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public void loadError(String errorText) {
                        Log.d("GetVideoStream", "Error = " + errorText);
                    }
                });
    }

    MediaPlayer fileMediaPlayer;

    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus returns null and the exception is caught and
            // logged below, leaving the keyboard as it is.
            IBinder token = activity.getCurrentFocus().getWindowToken();
            if (token != null)
                inputMethodManager.hideSoftInputFromWindow(
                        token, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the fragment's messages field on each call, so a new list shows only after
     * notifyDataSetChanged or a new adapter. getItem returns the message text, which the TTS tap
     * handler reads aloud.
     */
    class BaseChatAdapter extends BaseAdapter {

        private Context context;

        BaseChatAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public String getItem(int position) {
            return messages.get(position).getIm();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The recycled view is ignored and a row is inflated each time, because outgoing (flag 1)
         * and incoming rows use different layouts. On outgoing rows, status 1 shows "delivered"
         * and starts the shared polling timer if none runs; any other status shows "seen".
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Message msg = messages.get(position);
            int flag = msg.getFlag();
            int status = msg.getStatus();
            View v;
            // flag 1 marks an outgoing message
            if (flag == 1) {
                v = View.inflate(context, R.layout.outcome_chat_item, null);
            } else {
                v = View.inflate(context, R.layout.income_chat_item, null);
            }
            if (flag == 1) {
                TextView status_tw = (TextView) v.findViewById(R.id.status);
                if (status == 1) {
                    // Poll the delivery status until the message is reported as seen
                    if (statusTimer == null) {
                        statusTimer = new Timer();
                        statusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                getStatus();
                            }
                        }, 10000, 10000);
                    }
                    status_tw.setText(Resources.delivered);
                } else {
                    status_tw.setText(Resources.seen);
                }
            }
            TextView tv = (TextView) v.findViewById(R.id.message);
            TextView date = (TextView) v.findViewById(R.id.date);
            tv.setText(msg.getIm());
            long unixtime = msg.getImTime();
            // im_time is stored in seconds, so it is multiplied by 1000 for Date, e.g. 12,345
            // becomes 12,345,000 ms.
            Date d = new Date(unixtime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
            String date_text = sdf.format(d);
            date.setText(date_text);
            return v;
        }
    }

    private Timer statusTimer;

    /**
     * Runs on the Timer thread. It asks for the message status between this user and the partner.
     * A status of 0 is written through GlobalData.updateStatus, the list is reloaded, rows are
     * redrawn on the UI thread and the timer is stopped. Any other status leaves the timer
     * polling.
     */
    public void getStatus() {
        API.prepareRequest("GetImStatus")
                .putParam("sender_id", myId)
                .putParam("receiver_id", receiver_id)
                .execute(new API.ApiListener<ChatFragment.StatusResponse>() {
                    @Override
                    public void loadComplete(StatusResponse statusResponse) {
                        if (statusResponse.getimstatus.status == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("status", statusResponse.getimstatus.status);
                            GlobalData.updateStatus(cv);
                            messages = GlobalData.getMessages(dbId);
                            runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            statusTimer.cancel();
                            statusTimer = null;

                        }
                    }

                    @Override
                    public void loadError(String errorText) {
                    }
                });
    }

    /**
     * A push update through GcmUiUpdateListener fetches new messages from the server.
     */
    @Override
    public void onUpdate() {
        super.onUpdate();
        getIM();
    }

    /**
     * Reply shape for GetImStatus; of its fields, only status is read.
     */
    public static class StatusResponse {
        ImStatus getimstatus;

        public static class ImStatus {
            String receiver_id;
            String sender_id;
            int status;
        }
    }

    /**
     * Resuming lets the slideshow load images again and starts the stream poll after 30 seconds.
     * Pausing turns video off, which also clears photosDisplaying, so a slideshow does not start
     * again by itself after resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityPaused = false;
        checkStreamHandler.postDelayed(checkStreamRunnable, 30000);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityPaused = true;
        try {
            videoOff();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        checkStreamHandler.removeCallbacks(checkStreamRunnable);
    }

    /**
     * videoOff touches views, so the engine's error or release callback sends it to the UI thread.
     */
    private SipUiListener sipVideoListener = new SipUiListener() {

        @Override
        public void onErrorOrRelease() {
            Log.d("VideoDebug", "onErrorOrRelease");
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoOff();
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
     /**
      * Adds four items titled from Resources. onOptionsItemSelected matches items by these title
      * strings, so the titles must stay distinct.
      */
     @Override
    protected void updateOptionsMenu() {
        super.updateOptionsMenu();
        menu.add(Resources.delete_all_messages);
        menu.add(Resources.report_abuse);
        menu.add(Resources.profile);
        menu.add(Resources.block_person);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening the profile reuses the click handler on the activity's title view.
        if (String.valueOf(item).equals(Resources.profile)) {
            FragmentActivity.title.callOnClick();
        }
        if (item.getTitle().equals(Resources.delete_all_messages)) {
            deleteMessages();
        }
        if (String.valueOf(item).equals(Resources.report_abuse)) {

            reportDialog = ReportFragment.newInstance(receiver_id);
            reportDialog.show(getBaseFragmentManager(), "xdil2");
        }
        if(String.valueOf(item).equals(Resources.block_person)){
            // The partner is added to the black list and a snackbar confirms it; the chat stays
            // open.
            GlobalData.addToBlackList(receiver_id);
            Snackbar.make(rootView, Resources.done, Snackbar.LENGTH_SHORT).show();
        }

        // The base class still gets every item, so its own menu entries keep working.
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the delete, initChat reloads the list from the database and sets a fresh adapter under
     * the same dbId.
     */
    void deleteMessages(){
        GlobalData.deleteMessages(dbId);
        initChat();
    }

}
