/*
 * Speaks text aloud through Android's TextToSpeech engine, first detecting each message's language
 * with langdetect so the engine's voice locale can be switched to match. A lazily created
 * singleton copies langdetect profiles from app assets to external storage, stages the ones for
 * the device language and English in a tmp folder, and loads them into DetectorFactory. Messages
 * run as PlayTread tasks, either queued on a one-thread executor or started as their own thread.
 * The first task creates the engine; later tasks block on a latch until onInit has fired.
 */
package com.ralviren.texttospeech;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ralviren.brucha.registration.CurrentApplication;
import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TTS {
    private static TTS instance;
    private OnTtsInit listener;
    private TextToSpeech textToSpeech;
    private Context context;
    private ExecutorService executorService;
    // Counted down once the engine has called onInit; the engine takes no speech before that.
    private final CountDownLatch engineReady = new CountDownLatch(1);
    /**
     * Order matters: profiles must be loaded before the first PlayTread calls
     * DetectorFactory.create, and that first task is what creates the engine.
     */
    private TTS() {
        context=CurrentApplication.getMainApplicationContext();
        executorService= Executors.newFixedThreadPool(1);
        initProfiles();
        // Initializes the engine; the display language text itself is not spoken in onInit
        executorService.submit(new PlayTread(Locale.getDefault().getDisplayLanguage()));
    }

    /**
     * Synchronized on the class, so concurrent first calls from the static facades build only one
     * instance.
     */
    public static synchronized TTS getInstance (){
        if(instance==null){
            instance =new TTS();
        }
        return instance;
    }

    public void setListener(OnTtsInit listener) {
        this.listener = listener;
    }

    /**
     * If the profiles folder already exists on external storage, the asset copy is skipped and any
     * existing files are reused as they are; failures are only printed, leaving the detector
     * without profiles.
     */
    private void initProfiles(){
        File profiles=new File(String.format("%s/%s/profiles", Environment.getExternalStorageDirectory(),CurrentApplication.SDCARD_FOLDER_NAME));
        if(profiles.exists()){
            try {
                loadProfiles(profiles);
            } catch (LangDetectException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                copyFolder("profiles", String.format("%s/%s/profiles", Environment.getExternalStorageDirectory(),CurrentApplication.SDCARD_FOLDER_NAME),context);
                loadProfiles(profiles);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (LangDetectException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the profile files named exactly after the default locale's language code or "en".
     * For a "de" locale, only the "de" and "en" files are staged, so detection can return only
     * those languages.
     */
    private void loadProfiles(File profiles) throws LangDetectException, IOException{
        final String [] lang= new String[]{Locale.getDefault().getLanguage(),"en"};
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(lang[0]) || name.equals(lang[1]);
            }
        };
        File[] filesArray = profiles.listFiles(filenameFilter);
        DetectorFactory.loadProfile(createTmpFolder(profiles, filesArray));
    }

    /**
     * A single thread runs tasks one at a time in submission order. The executor is replaced here
     * because interruptTts shuts it down and a shut-down executor rejects new tasks.
     */
    private void playMessage(String message){
        if(executorService.isShutdown()){
            executorService=Executors.newSingleThreadExecutor();
        }
        executorService.submit(new PlayTread(message));
    }

    /**
     * Runs on its own thread outside the executor, so interruptTts's shutdownNow does not
     * interrupt it.
     */
    private void playDemon(String message){
        PlayTread playTread=new PlayTread(message);
        playTread.start();
    }

    /**
     * QUEUE_ADD appends to the engine's queue rather than cutting off speech in progress. API 21
     * and later need the overload with a params Bundle and an utterance id, both passed as null
     * here.
     */
    private void speak(String message){
        if (textToSpeech != null) {
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null, null);
            } else {
                textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    /**
     * shutdownNow drops queued tasks and interrupts the running one, which may be waiting on
     * engineReady. stop halts only the utterance the engine is playing.
     */
    private void stop(){
        if(executorService!=null){
            executorService.shutdownNow();
        }
        if(textToSpeech!=null){
            textToSpeech.stop();
        }
    }

    /**
     * Copies each file directly under the asset folder to the same name under path, for example
     * profiles/en to path/en. Nothing is copied unless external storage is mounted.
     */
    public void copyFolder(String assets, String path,Context context) throws IOException {

        AssetManager assetManager = context.getAssets();
        String state = Environment.getExternalStorageState();
        String[] assetNames = assetManager.list(assets);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            for (String assetName : assetNames) {
                File folder = new File(path);
                boolean created = true;
                if (!folder.exists()) {
                    created = folder.mkdirs();
                }
                if (created) {
                    try (InputStream is = assetManager.open(assets + "/" + assetName);
                         OutputStream os = new FileOutputStream(path + "/" + assetName)) {
                        copyFile(is, os);
                        os.flush();
                    }
                }
            }
        }
    }

    /**
     * Clears any previous tmp folder, then copies the selected profile files into it. path is set
     * only once the folder exists, so it stays empty when storage is unmounted or no file matched.
     */
    private String createTmpFolder(File profiles, File[] profileFiles) throws IOException {
        String state = Environment.getExternalStorageState();
        File tmpFolder=new File(profiles,"tmp");
        if(tmpFolder.exists()){
            // delete fails on a non-empty directory, so its files are removed first and the folder
            // is deleted again.
            if(tmpFolder.delete()){
                Log.d("Pavel", "delete tmp folder");
            }else{
                File[] files=tmpFolder.listFiles();
                for(File file:files){
                    file.delete();
                }
                tmpFolder.delete();
            }
        }
        String path="";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            for (File file : profileFiles) {
                boolean created = true;
                if (!tmpFolder.exists()) {
                    created = tmpFolder.mkdirs();
                }
                if (created) {
                    path=tmpFolder.getAbsolutePath();
                    try (InputStream is = new FileInputStream(file.getAbsolutePath());
                         OutputStream os = new FileOutputStream(tmpFolder.getAbsolutePath() + "/" + file.getName())) {
                        copyFile(is, os);
                        os.flush();
                    }
                }
            }
        }
        return path;
    }

    /**
     * Streams are closed by the caller's try-with-resources; this only pumps 1024-byte chunks
     * until read returns -1.
     */
    private void copyFile(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;

        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }

    }

    /**
     * Each instance carries one message. It is also the engine's init listener when it is the task
     * that created the engine.
     */
    private class PlayTread extends Thread implements TextToSpeech.OnInitListener{
        private String message;
        /**
         * Set in run before the engine is built, so onInit can apply the detected language.
         */
        private String languageCode;

        public PlayTread(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Detection throws LangDetectException when no profiles are loaded or the text has
                // no usable features, and the message is then dropped.
                Detector detector= DetectorFactory.create();
                detector.append(message);
                languageCode=detector.detect();
                // Only the first task, while textToSpeech is still null, builds the engine; that
                // task's message is spoken from onInit, and later tasks wait for onInit. The lock
                // keeps a playNoCancelable thread and the executor from each creating an engine.
                synchronized (TTS.this) {
                    if(textToSpeech!=null){
                        engineReady.await();
                        textToSpeech.setLanguage(new Locale(languageCode));
                        speak(message);
                    }else{
                        if(listener!=null){
                            listener.ttsStartInit();
                        }
                        textToSpeech = new TextToSpeech(context, this);
                    }
                }
            } catch (LangDetectException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // interruptTts cut the task off while it waited for the engine.
            }
        }

        /**
         * The constructor's warm-up task passes the display-language name, which is filtered out
         * here so nothing is spoken at startup. ttsInitComplete fires only on SUCCESS.
         */
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                int result = textToSpeech.setLanguage(new Locale(languageCode));
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("error", "This Language is not supported");
                }
                if(message!=null && !message.isEmpty() && !message.equals(Locale.getDefault().getDisplayLanguage())){
                    speak(message);
                }
                if(listener!=null){
                    listener.ttsInitComplete();
                }
            }
            // Counted down even on failure, so waiting tasks are released.
            engineReady.countDown();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.finalize();
    }

    /**
     * Each static entry point goes through getInstance, so whichever is called first triggers the
     * profile loading and engine startup.
     */
    public static void setUiListener(OnTtsInit listener){
        getInstance().setListener(listener);
    }

    public static void play(String message){
        getInstance().playMessage(message);
    }

    public static void interruptTts(){
        getInstance().stop();
    }

    public static void playNoCancelable(String message){
        getInstance().playDemon(message);
    }

    /**
     * Both callbacks run on worker or engine callback threads rather than the UI thread;
     * ttsStartInit runs just before the engine is constructed.
     */
    public interface OnTtsInit{
        void ttsStartInit();
        void ttsInitComplete();
    }
}
