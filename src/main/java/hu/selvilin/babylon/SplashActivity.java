/*
 * Splash screen that opens the server connection and then moves on to MainActivity. When a network
 * is connected, onCreate builds a MessageHandlerImpl with itself as init listener, stores it in
 * the application and starts a 1.5-second delay. nextActivity proceeds only once both the delay
 * has passed and OnInit has parsed the server's reply, so whichever of the two finishes last
 * starts ContentManagerService and MainActivity. Without connectivity a dialog offers the Wi-Fi
 * settings, and either button closes the splash. OnNetworkError shows a toast, clears the shared
 * handler, stops the service and finishes.
 */
package hu.selvilin.babylon;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements MessageHandlerImpl.OnInitListener {
    private static final String LOG_TAG = "SplashActivity";

    /**
     * Set by OnInit on the connection's listen thread, while splashDelayOver is set on the UI
     * thread; nextActivity needs both.
     */
    private boolean initialized;
    private boolean splashDelayOver;
    private ArrayList<Language> languages = new ArrayList<Language>();
    private Intent mainActivityIntent;
    private Intent managerIntent;
    private BabylonApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_splash);
        final TextView greetings = (TextView) findViewById(R.id.fullscreen_content);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/exo/Exo-Bold.otf");
        greetings.setTypeface(tf);

        // Check network connectivity
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // test for connection
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            application = (BabylonApplication) getApplication();
            // The constructor starts connecting at once; server replies arrive through OnInit or
            // OnNetworkError.
            MessageHandler messageHandler  =  new MessageHandlerImpl(this);
            application.setMessageHandler(messageHandler);
            messageHandler.init();

            Handler handler = new Handler();
            // Gives the splash a minimum time of 1500 ms on screen, however fast the server
            // answers.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    splashDelayOver = true;
                    nextActivity();
                }
            }, 1500);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setIcon(R.mipmap.wifi_icon);
            alertDialog.setTitle(R.string.no_service);
            alertDialog.setMessage(R.string.check_settings);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the Wi-Fi settings screen and closes the splash, which must be
                    // relaunched afterwards.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    finish();
                }
            });
            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            alertDialog.show();
        }

    }
    /**
     * If the reply arrives at 800 ms, OnInit's call finds splashDelayOver still false, and the
     * call at 1500 ms proceeds; if the reply arrives at 2000 ms, the delay's call does nothing and
     * OnInit's call proceeds.
     */
    private void nextActivity() {
        if (splashDelayOver && initialized) {
            // The service is started from a separate thread, while the activity switch happens on
            // the current one.
            Thread contentManagerServiceThread  =  new Thread() {
                public void run() {
                    Log.d(LOG_TAG, "starting contentManagerService");
                    startService(managerIntent);
                }
            };
            contentManagerServiceThread.start();

            startActivity(mainActivityIntent);
            finish();
        }
    }

    @Override
    public void OnInit(JSONObject json) {
        initialized = true;
        mainActivityIntent = new Intent(this, MainActivity.class);
        managerIntent  =  new Intent(this, ContentManagerService.class);
        languages.clear();
        // A missing key here is only printed, and the remaining keys in this block are skipped;
        // demo_mode is true only for "1", compared case-insensitively.
        try {
            managerIntent.putExtra("loopUrl", json.getString("loop_music"));
            managerIntent.putExtra("logoUrl", json.getString("logo"));
            mainActivityIntent.putExtra("demo_mode", json.getString("demo_mode").equalsIgnoreCase("1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray array = json.getJSONArray("lang");
            for (int i = 0; i < array.length(); i++) {
                JSONObject langJson = array.getJSONObject(i);
                Language language = new Language();
                language.setCode(langJson.getString("code"));
                language.setFlagUrl(langJson.getString("image_url"));
                // The flag and map URLs both come from the same image_url field.
                language.setMapUrl(langJson.getString("image_url"));
                language.setText(langJson.getString("name"));
                language.setMessage(langJson.getString("message"));
                languages.add(language);
            }
        } catch (JSONException e) {
            // The splash closes, so the delay's nextActivity must not start MainActivity.
            initialized = false;
            OnNetworkError();
            e.printStackTrace();
        }
        // The list is attached even after a parse error, so it may hold only the languages read
        // before the failure.
        mainActivityIntent.putParcelableArrayListExtra("languages", languages);

        nextActivity();
    }

    @Override
    public void OnNetworkError() {
        // May be called from a background thread, so the toast is posted to the UI thread. The
        // handler is cleared there too, after onCreate has set it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SplashActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                application.setMessageHandler(null);
            }
        });
        // Unlike the toast, stopping the service and finishing run on the calling thread.
        stopService(new Intent(getApplication(), ContentManagerService.class));
        finish();
    }
}
