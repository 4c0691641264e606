/*
 * Saves each setting in the private "settings_pref" SharedPreferences file as the enum constant's
 * name under a fixed key, and reads it back with valueOf. Missing keys give the defaults: camera
 * off, chat on, mic off, volume off and TTS on. A stored string that matches no constant makes
 * valueOf throw IllegalArgumentException.
 */
package com.ralviren.brucha.registration;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
    }

    public static SettingsDialog.Camera getCameraSetting(Context context) {
        return SettingsDialog.Camera.valueOf(getPreferences(context).getString("camera", SettingsDialog.Camera.CAMERA_OFF.toString()));
    }

    public static void storageCameraSetting(Context context, SettingsDialog.Camera state) {
        // commit writes synchronously, so the value is saved before the method returns. Every
        // setter here follows the same pattern.
        getPreferences(context).edit().putString("camera", state.toString()).commit();
    }

    public static SettingsDialog.Chat getChatSetting(Context context) {
        return SettingsDialog.Chat.valueOf(getPreferences(context).getString("chat", SettingsDialog.Chat.CHAT_ON.toString()));
    }

    public static void storageChatSetting(Context context, SettingsDialog.Chat state) {
        getPreferences(context).edit().putString("chat", state.toString()).commit();
    }

    public static SettingsDialog.Mic getMicSetting(Context context) {
        return SettingsDialog.Mic.valueOf(getPreferences(context).getString("mic", SettingsDialog.Mic.MIC_OFF.toString()));
    }

    public static void storageMicSetting(Context context, SettingsDialog.Mic state) {
        getPreferences(context).edit().putString("mic", state.toString()).commit();
    }

    public static SettingsDialog.Volume getVolumeSetting(Context context) {
        return SettingsDialog.Volume.valueOf(getPreferences(context).getString("volume", SettingsDialog.Volume.VOLUME_OFF.toString()));
    }

    public static void storageVolumeSetting(Context context, SettingsDialog.Volume state) {
        getPreferences(context).edit().putString("volume", state.toString()).commit();
    }

    public static void storageTtsSetting(Context context, SettingsDialog.Tts state) {
        getPreferences(context).edit().putString("tts", state.toString()).commit();
    }

    public static SettingsDialog.Tts getTtsSettings(Context context) {
        // TTS defaults to on when nothing is stored, unlike the mic and volume settings, which
        // default to off.
        return SettingsDialog.Tts.valueOf(getPreferences(context).getString("tts", SettingsDialog.Tts.TTS_ON.toString()));
    }
}
