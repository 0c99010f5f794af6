/*
 * A bound service that plays audio play requests one after another in the chosen language.
 * Requests arrive from the MessageHandler as JSON objects and wait in a deque. prepareAudio takes
 * the head request's item for the current language. With no such item, it falls back to the
 * language's map image, its message and a looping track from loopUrl. It then fetches the image,
 * prepares the MediaPlayer, broadcasts "newContent" synchronously and starts playback.
 * onCompletion drops the finished head and prepares the next, so the queue drains into the loop. A
 * phone-state listener pauses playback on ringing, stops it during a call, and resumes or
 * re-prepares it when the line goes idle.
 */
package hu.selvilin.babylon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.IOException;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentManagerService extends Service implements MessageHandlerImpl.OnPlayRequestListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "ContentManagerService";

    /**
     * JSON key of the request number that sendPlayAck reports back.
     */
    private static final String id = "id";

    private static final String NEW_CONTENT = "newContent";

    private CallStateListener callStateListener;
    private MessageHandler messageHandler;
    private TelephonyManager telephonyManager;

    private MediaPlayer mPlayer;

    /**
     * Null until setLanguage runs and again after languageUnset. getActualObject and
     * prepareDataForContentUpdate dereference it, so their callers check languageSet first.
     */
    private Language language;


    /**
     * title and imgUrl are what ContentFragment reads through getName and getImgUrl after each
     * "newContent" broadcast.
     */
    private String title = "";
    private String audioUrl = "";
    private String imgUrl = "";
    /**
     * Only a start intent with a "loopUrl" extra changes this. Binding alone does not call
     * onStartCommand, so otherwise it stays empty and the loop URL is BASE_URL alone.
     */
    private String loopUrl = "";

    private final IBinder serviceBinder = new ContentManagerBinder();

    /**
     * The head is the request playing now or about to play. Requests are appended at the tail, and
     * a forced request replaces the head.
     */
    private ArrayDeque<JSONObject> queue = new ArrayDeque<JSONObject>();

    private boolean paused = false;
    /**
     * True only after setDataSource and prepare succeeded for the current source.
     * startPlayingAudio checks it.
     */
    private boolean audioReady = false;
    private boolean languageSet = false;
    /**
     * ringing and conversation mirror the call state. While either is true, OnPlayRequest discards
     * incoming requests without acknowledging them.
     */
    private boolean ringing = false;
    private boolean conversation = false;

    /**
     * Playback offset in milliseconds, saved by pauseAudioPlay and used by resumeAudioPlay.
     */
    private int position;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // The application may not hold a handler yet. In that case onBind registers this service
        // on it later.
        messageHandler = ((BabylonApplication) getApplication()).getMessageHandler();
        if (messageHandler != null) {
            messageHandler.setPlayRequestListener(this);
        }

        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);

        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is created and stored in one step so that onDestroy and onTaskRemoved can
        // unregister the same instance.
        telephonyManager.listen(callStateListener = new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (intent != null && intent.hasExtra("loopUrl"))
            loopUrl = intent.getStringExtra("loopUrl");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        mPlayer.release();
        super.onDestroy();
    }

    /**
     * Example: ring then answer gives RINGING (pause, ringing true), then OFFHOOK (stop,
     * conversation true), then IDLE (re-prepare from the start). Ring then reject gives RINGING,
     * then IDLE, which resumes at the saved position.
     */
    private class CallStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "onCallStateChanged: idle");
                    // While the loop plays, pauseAudioPlay does nothing. The loop keeps playing
                    // through the ring, and paused stays false, so this resume is a no-op.
                    if (ringing) {
                        resumeAudioPlay();
                        ringing = false;
                    }

                    if (conversation){
                        conversation = false;
                        if (languageSet) {
                            // stopPlayingAudio reset the player during the call, so resuming is
                            // not possible. The head request is prepared again from its beginning.
                            prepareAudio();
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "onCallStateChanged: off hook");
                    ringing = false;
                    conversation = true;

                    stopPlayingAudio();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "onCallStateChanged: ringing");
                    ringing = true;

                    pauseAudioPlay();
                    break;
            }
        }
    }

    public class ContentManagerBinder extends Binder {
        /**
         * Package-private. It lets a client in the same process, here MainActivity, get this
         * instance directly from the binder.
         */
        ContentManagerService getService() {
            return ContentManagerService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // When the application now holds a different handler than the one captured in onCreate,
        // this service takes that one and registers on it.
        MessageHandler current = ((BabylonApplication) getApplication()).getMessageHandler();
        if (current != null && !current.equals(messageHandler)) {
            messageHandler = current;
            messageHandler.setPlayRequestListener(this);
        }
        return serviceBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // onDestroy later calls listen with LISTEN_NONE again and releases the player.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        stopSelf();
    }

    @Override
    public void OnPlayRequest(JSONObject object) {
        Log.d(TAG, "onPlayRequest");

        boolean inQueue;

        // A request that arrives during a ring or a call is neither queued nor acknowledged.
        if (ringing || conversation)
            return;

        try {
            // A request without a boolean "forced" throws JSONException. It is caught below, so
            // the request is dropped without an acknowledgement.
            if (object.getBoolean("forced")) {
                Log.d(TAG, "forced-immediate playback!");

                if (languageSet) {
                    stopPlayingAudio();
                }

                // The forced request takes the head's place: queue [A, B] plus forced F becomes
                // [F, B]. The dropped A is never acknowledged again.
                queue.pollFirst();
                inQueue = queue.offerFirst(object);

                if (languageSet) {
                    stopPlayingAudio();
                    prepareAudio();
                }
            } else {
                Log.d(TAG, "to queue");
                // Before a language is set, requests only accumulate. setLanguage plays them in
                // order.
                inQueue = queue.offerLast(object);


                // inLoop means no queued item matched the language, so the new request is started
                // at once instead of waiting for a completion that a looping player never reports.
                if (languageSet && inLoop) {
                    stopPlayingAudio();
                    prepareAudio();
                }
            }

            // ArrayDeque's offer methods return true for any non-null object, so every request
            // that gets this far is acknowledged with its "id".
            if (inQueue) {
                messageHandler.sendPlayAck(object.getInt(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnNetworkError() {

    }

    public void setLanguage(Language lang) {
        Log.d(TAG, "setting language");
        this.language = lang;
        // prepareAudio runs at once, so by the time this returns, title and imgUrl describe the
        // head item or the loop.
        languageSet = true;
        Log.d(TAG, "Language:" + language.getCode());
        prepareAudio();
    }

    public void languageUnset(){
        this.language = null;
        languageSet = false;
        // After this, call-state changes and new requests no longer prepare audio, because both
        // check languageSet.
        stopPlayingAudio();
    }


    public boolean playCompleted() {
        // Drops the head request and reports whether there was one.
        return queue.pollFirst() != null;
    }

    /**
     * Returns the head request's item whose "lang" equals the chosen language code. A head request
     * with no such item is dropped and the next one is searched. Returns null for an empty queue.
     * language must be set.
     */
    private JSONObject getActualObject(ArrayDeque<JSONObject> q) throws JSONException {
        Log.d(TAG, "getActualObject");

        JSONObject jsonObject = q.peekFirst();

        if (jsonObject != null) {
            JSONArray array = jsonObject.getJSONArray("items");

            Log.d(TAG, "Search for:" + language.getCode());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Log.d(TAG, "Actual object \"lang\"" + o.getString("lang"));
                // contentEquals compares characters exactly, so the codes must match in case as
                // well.
                if (o.getString("lang").contentEquals(language.getCode()))
                    return o;
            }
            q.pollFirst();
            // The recursion goes one level deeper for each consecutive head request that lacks the
            // language. A request without an "items" array throws JSONException to the caller
            // instead.
            return getActualObject(q);
        }

        return null;
    }

    /**
     * Set by prepareAudio from prepareDataForContentUpdate's result. It decides looping, whether
     * pause is allowed, and whether a failed load drops a request.
     */
    private boolean inLoop;


    /**
     * Returns true when the loop content was chosen. Example: with an empty queue, imgUrl is the
     * language's map URL and audioUrl is BASE_URL + loopUrl. Otherwise the item's image_url, name
     * and filename are used, with BASE_URL before the two paths. On JSONException the fields keep
     * their previous values and false is returned.
     */
    private boolean prepareDataForContentUpdate() {
        Log.d(TAG, "preparedataForUpdate");
        JSONObject object;
        boolean retVal = false;

        try {
            object = getActualObject(queue);

            if (object == null) {
                imgUrl = language.getMapUrl();
                title = language.getMessage();
                audioUrl = BabylonApplication.BASE_URL + loopUrl;
                retVal = true;
            } else {
                imgUrl = BabylonApplication.BASE_URL + object.getString("image_url");
                title = object.getString("name");
                audioUrl = BabylonApplication.BASE_URL + object.getString("filename");
                retVal = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Requests the image ahead of the "newContent" broadcast and only logs the outcome; the
        // bitmap itself is not kept.
        ImageRequest contentImageRequest = new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap contentImage) {
                Log.d(TAG, imgUrl + "  cached.");
            }
        }, 0, 0, ImageView.ScaleType.FIT_CENTER, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, imgUrl + " failed to cache.");
            }
        });
        MySingleton.getInstance(this).addToRequestQueue(contentImageRequest);

        return retVal;
    }

    private void prepareAudio(){
        Log.d(TAG, "prepareAudio");
        // reset returns the player to the Idle state, which setDataSource requires, whatever state
        // the previous item left it in.
        mPlayer.reset();
        inLoop = prepareDataForContentUpdate();
        mPlayer.setLooping(inLoop);
        try {
            // If loading fails, audioReady stays false and startPlayingAudio does nothing. A queued
            // item that fails is dropped, so the next one plays.
            audioReady = false;
            mPlayer.setDataSource(getApplicationContext(), Uri.parse(audioUrl));
            mPlayer.prepare();
            // setNextMediaPlayer exists only from Jelly Bean on. Clearing it keeps the loop on
            // this single player.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && inLoop) {
                mPlayer.setNextMediaPlayer(null);
            }
            audioReady = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The recursion ends once no queued item matches and the loop is chosen. If the loop
            // itself fails to load, the code falls through: the broadcast still updates the
            // screen, but nothing plays.
            if (!inLoop) {
                queue.pollFirst();
                prepareAudio();
                return;
            }
        }

        Intent newContentReady = new Intent(NEW_CONTENT);

        try {
            // sendBroadcastSync calls registered receivers before it returns. ContentFragment
            // therefore reads the title and image set just above, on this same thread.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(newContentReady);
            Log.d(TAG, "Sending broadcast message: " + newContentReady.getAction());
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Message not received.");
        }

        startPlayingAudio();
    }

    private void startPlayingAudio() {
        if (audioReady)
            mPlayer.start();
    }

    private void stopPlayingAudio() {
        // Acts only while playing. A paused or merely prepared player is left as it is.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
        }
    }

    public void pauseAudioPlay() {
        // Pausing is skipped while looping, so only queued items can be paused and resumed.
        if (!inLoop) {
            if (mPlayer.isPlaying()) {
                position = mPlayer.getCurrentPosition();
                mPlayer.pause();
                paused = true;
            }
        }
    }

    public void resumeAudioPlay() {
        if (paused) {
            // seekTo restores the offset saved at pause before playback restarts.
            mPlayer.seekTo(position);
            mPlayer.start();
            paused = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        mPlayer.stop();
        mPlayer.reset();

        queue.pollFirst();
        prepareAudio();
    }

    public String getName() {
        return this.title;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }
}
