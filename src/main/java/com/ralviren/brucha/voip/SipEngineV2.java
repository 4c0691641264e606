/*
 * Runs a single Linphone core that can hold two SIP calls at once, a stream call and a video call,
 * behind a lazily created singleton. The constructor gives the core the call-state listener and
 * starts a timer that calls core.iterate every 200 ms, which is what makes the listener's
 * callbacks fire. Callers register an account, then place calls with streamCallToConference and
 * videoCallToConference. The listener clears each call reference on release or error, pauses the
 * stream while video runs, resumes it when video ends, and reports to the matching SipUiListener.
 * destroy stops the timer and the core and clears the singleton, so the next getInstance builds a
 * new engine.
 */
package com.ralviren.brucha.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfo;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.gamainmodule.R;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphonePreferences;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class SipEngineV2 {

    /**
     * Decibels of playback gain per volume step on the software volume path of adjustVolume.
     */
    private static final int dbStep = 4;
    private static final int VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL;
    private static SipEngineV2 instance;
    private LinphoneCoreFactory coreFactory;
    private LinphoneCore core;
    /**
     * Non-null while the stream call is alive; isStream tests it, and the listener sets it back to
     * null on release or error.
     */
    private LinphoneCall streamCall;
    private LinphoneCall videoCall;
    /**
     * Set by the UI and possibly null; the listener skips a null listener.
     */
    private SipUiListener streamUiListener;
    private SipUiListener videoUiListener;
    /**
     * Tracks whether audio focus is held, so focus is requested only once and abandoned only after
     * it was granted.
     */
    private boolean mAudioFocused;
    private Timer iterateTimer;
    private AudioManager audioManager;

    /**
     * Time in ms of the last MakeVideoStream request. At zero, the next stream stats update sends
     * a request at once, because any current time minus zero exceeds 30000.
     */
    private long upTime = 0;

    /**
     * Handles call state changes for both calls; a call that is neither, such as a stream call
     * already cleared by its Error, is ignored.
     */
    LinphoneCoreListener streamListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            log("streamListener " + ((call == streamCall) ? "Stream " : "Video ") + message);
            if (call == streamCall) {
                if (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
                    streamCall = null;
                    upTime = 0;
                    if (streamUiListener != null) {
                        streamUiListener.onErrorOrRelease();
                    }
                }
                if (state == LinphoneCall.State.Connected) {
                }
                // Once the stream reaches StreamsRunning while a video call exists, the stream is
                // paused so the video call can take over.
                if (state == LinphoneCall.State.StreamsRunning && isVideo()) {
                    core.pauseCall(streamCall);
                }
                // When the stream reports Paused, the video call is resumed and its camera, which
                // was switched off at invite, is turned on.
                if (state == LinphoneCall.State.Paused && isVideo()) {
                    core.resumeCall(videoCall);
                    videoCall.enableCamera(true);
                }
            } else if (call == videoCall) {
                if (state == LinphoneCall.State.Connected) {
                    // On connect, the video call takes audio focus, in-call audio mode and the
                    // speaker.
                    requestAudioFocus();
                    Compatibility.setAudioManagerInCallMode(audioManager);
                    core.enableSpeaker(true);
                    if (Hacks.needSoftvolume()) {
                        // A step of zero keeps the level; on the software path it applies the
                        // current stream volume as playback gain.
                        adjustVolume(0); // Synchronize
                    }
                }
                if (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
                    if (mAudioFocused) {
                        audioManager.abandonAudioFocus(null);
                        mAudioFocused = false;
                    }

                    core.enableSpeaker(false);
                    videoCall = null;
                    // With the video gone, a still-live stream call is resumed, undoing the pause
                    // made at StreamsRunning.
                    if (isStream()) {
                        core.resumeCall(streamCall);
                    }
                    if (videoUiListener != null) {
                        videoUiListener.onErrorOrRelease();
                    }
                }
            }
        }

        @Override
        public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
            // Stream stats updates serve as a heartbeat that sends at most one request per 30
            // seconds. For example, with upTime at 100000, updates arriving before 130001 send
            // nothing.
            if (call == streamCall) {
                long curTime = System.currentTimeMillis();
                if ((curTime - upTime) > 30000) //every 30 sec
                {
                    makeVideoStream();
                    upTime = curTime;
                }
            }
        }
    };

    /**
     * Later calls return the existing engine and ignore their context until destroy resets
     * instance.
     */
    public static SipEngineV2 getInstance(Context context) throws LinphoneCoreException {
        if (instance == null) {
            instance = new SipEngineV2(context);
        }
        return instance;
    }


    private SipEngineV2(Context context) throws LinphoneCoreException {
        coreFactory = LinphoneCoreFactory.instance();
        core = coreFactory.createLinphoneCore(streamListener, context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int availableCores = Runtime.getRuntime().availableProcessors();
        core.setCpuCount(availableCores);
        // Configures a reachable network, speaker off, DTMF over SIP INFO, ICE for NAT traversal,
        // video capture and display enabled, and video both initiated and accepted automatically.
        core.setNetworkReachable(true);
        core.enableSpeaker(false);
        core.setUseSipInfoForDtmfs(true);
        core.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseIce);
        core.enableVideo(true, true);
        core.setVideoPolicy(true, true);

        // Without iterate calls the core processes no events, so the listener would never fire.
        startIterate();
    }

    private void startIterate() {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                core.iterate();
            }
        };
        iterateTimer = new Timer("Linphone scheduler");
        // The first run is immediate, then one every 200 ms on the timer's own thread, which is
        // the thread the listener callbacks run on.
        iterateTimer.schedule(task, 0, 200);
    }

    /**
     * Pads the id to 8 Latin digits without grouping, so "1234" becomes sip:00001234@host. Throws
     * NumberFormatException if the id is not numeric.
     */
    public static String getSipFromId(Context context, String userId) {
        Long userIdNumber = Long.parseLong(userId);
        int fixedDigits = 8;
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setGroupingUsed(false);
        // Only a minimum is set, so an id longer than 8 digits, such as 123456789, is printed in
        // full.
        formatter.setMinimumIntegerDigits(fixedDigits);
        String paddedId = formatter.format(userIdNumber);
        String domain = context.getString(R.string.aster_host);
        return "sip:" + paddedId + "@" + domain;
    }

    public void registration(String streamUser, String password, String domain) throws LinphoneCoreException {
        // This path always saves the account with registration enabled.
        newReg(core, streamUser, password, domain, true);
    }

    private void newReg(LinphoneCore core, String username, String password, String domain, boolean reg) throws LinphoneCoreException {
        // Registers over TCP to port 5061 of the domain, with a 604800-second (seven-day) expiry,
        // no outbound proxy and no AVPF.
        LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(core)
                .setDomain(domain)
                .setUsername(username)
                .setPassword(password)
                .setProxy(domain + ":5061")
                .setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp)
                .setExpires("604800")
                .setOutboundProxyEnabled(false)
                .setAvpfEnabled(false)
                .setEnabled(reg);
        builder.saveNewAccount();
    }

    public boolean isStream() {
        return streamCall != null;
    }

    public boolean isVideo() {
        return videoCall != null;
    }

    public LinphoneCall getVideoCall() {
        return videoCall;
    }

    public LinphoneCall getStreamCall() {
        return streamCall;
    }


    public void stopVideo() {
        // The UI listener is cleared first, so the release callback for this call does not notify
        // the video UI.
        videoUiListener = null;
        core.terminateCall(videoCall);
    }

    public void stopStream() {
        // Does nothing when there is no stream call; streamCall itself is cleared later by the
        // listener when the release arrives.
        if (streamCall != null) {
            core.terminateCall(streamCall);
        }
    }

    public void setStreamUiListener(SipUiListener streamUiListener) {
        this.streamUiListener = streamUiListener;
    }

    public void setVideoUiListener(SipUiListener videoUiListener) {
        this.videoUiListener = videoUiListener;
    }

    public void destroy() {
        try {
            // A RuntimeException while stopping is swallowed, and the finally block still drops
            // core and instance, so getInstance builds a fresh engine.
            iterateTimer.cancel();
            core.destroy();
            streamCall = null;
            videoCall = null;
        } catch (RuntimeException e) {
        } finally {
            core = null;
            instance = null;
        }

    }

    public LinphoneCall streamCallToConference(String sipAddress) throws LinphoneCoreException {
        LinphoneCallParams params = core.createDefaultCallParameters();
        LinphoneAddress address = core.interpretUrl(sipAddress);
        params.enableLowBandwidth(false);

        // Storing the call in streamCall is what routes its state changes and stats to the stream
        // branch of the listener.
        streamCall = core.inviteAddressWithParams(address, params);
        return streamCall;
    }

    public LinphoneCall videoCallToConference(String sipAddress) throws LinphoneCoreException {
        LinphoneCallParams params = core.createDefaultCallParameters();
        LinphoneAddress address = core.interpretUrl(sipAddress);
        params.enableLowBandwidth(false);

        videoCall = core.inviteAddressWithParams(address, params);
        // The camera stays off until the listener resumes this call after the stream call has
        // paused.
        videoCall.enableCamera(false);
        return videoCall;
    }


    public LinphoneCore getCore() {
        return core;
    }

    private void log(String message) {
        Log.d("SipEngineV2", message);
    }

    private void makeVideoStream() {
        DeviceInfo info = DeviceInfoSingleton.getInstance().getDeviceInfo();
        // Reports this device's stream to the server as MakeVideoStream with user_stream_type 1;
        // only the stream call's stats heartbeat calls it.
        API.prepareRequest("MakeVideoStream")
                .putParam("device_id", info.device_id)
                .putParam("user_stream_id", info.user_id)
                .putParam("user_stream_type", "1")
                .execute();
    }

    private void requestAudioFocus() {
        if (!mAudioFocused) {
            // Requests transient focus on the voice-call stream; mAudioFocused is set only if the
            // request is granted, so a denied request is tried again on the next connect.
            int res = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocused = true;
            }
        }
    }

    public void adjustVolume(int i) {
        // Below API 15 the volume is applied in software as playback gain; from API 15 on, the
        // system stream volume is stepped with its on-screen UI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int oldVolume = audioManager.getStreamVolume(VOLUME_STREAM);
            int maxVolume = audioManager.getStreamMaxVolume(VOLUME_STREAM);

            // The new volume is clamped to 0..max, and the gain is (volume − max) × 4 dB. For
            // example, volume 3 of a maximum of 7 gives −16 dB, and full volume gives 0 dB.
            int nextVolume = oldVolume + i;
            if (nextVolume > maxVolume) {
                nextVolume = maxVolume;
            }
            if (nextVolume < 0) {
                nextVolume = 0;
            }

            core.setPlaybackGain((nextVolume - maxVolume) * dbStep);
        } else {
            // Only the sign of i counts here: a negative value lowers the volume by one step, and
            // zero or a positive value raises it.
            audioManager.adjustStreamVolume(VOLUME_STREAM, i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }


}
