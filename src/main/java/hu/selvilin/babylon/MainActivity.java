/*
 * Hosts a language picker and the content screen, and binds to ContentManagerService, publishing
 * the bound instance in a static field that ContentFragment reads. On start it shows
 * LanguageFragment with the "languages" list from the launching intent. Choosing a language hands
 * it to the service and swaps in ContentFragment. Back from the content screen unsets the language
 * and pops back to the picker, while Back on the picker stops the service and finishes.
 * languageChosen and the demo notice's acknowledgement survive recreation through the saved
 * instance state.
 */
package hu.selvilin.babylon;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends AppCompatActivity implements LanguageFragment.LanguageChooseListener {

    private static final String TAG = "MainActivity";

    /**
     * Null until onServiceConnected and again after a disconnect. ContentFragment assumes it is
     * set.
     */
    public static ContentManagerService contentManagerService;

    private static final String KEY_FRAGMENT = "FRAGMENT";
    private static final String KEY_LANGUAGE_CHOSEN = "LANGUAGE_CHOSEN";
    private static final String KEY_DEMO_ACK = "DEMO_ACK";

    private int fragmentState = 0;
    /**
     * Decides what Back does: true while the content screen is shown.
     */
    private boolean languageChosen = false;
    /**
     * Set when the demo notice's OK is pressed and saved across recreation, so the notice is not
     * shown again.
     */
    private Boolean inDemoAck = false;

    private Intent managerIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        setStatusBarColor();

        Bundle languageFragmentBundel = new Bundle();
        languageFragmentBundel.putParcelableArrayList("languages", getIntent().getParcelableArrayListExtra("languages"));

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_LANGUAGE_CHOSEN)) {
                languageChosen = savedInstanceState.getBoolean(KEY_LANGUAGE_CHOSEN);
                // When the saved state says a language was chosen, the fragment manager's restored
                // content screen is kept. Otherwise a fresh picker replaces whatever was restored.
                if (!languageChosen) {
                    Fragment languageFragment = new LanguageFragment();
                    languageFragment.setArguments(languageFragmentBundel);
                    replaceFragment(languageFragment);
                }
            }

            if (savedInstanceState.containsKey(KEY_DEMO_ACK)) {
                inDemoAck = savedInstanceState.getBoolean(KEY_DEMO_ACK);
            }
        } else {
            Fragment languageFragment = new LanguageFragment();
            languageFragment.setArguments(languageFragmentBundel);
            replaceFragment(languageFragment);
        }

        // The "demo_mode" extra defaults to true, so the notice appears unless the intent sets it
        // to false. Dismissing it without OK leaves inDemoAck false, so it shows again after
        // recreation.
        if (getIntent().getBooleanExtra("demo_mode", true) && !inDemoAck) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.demo);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    inDemoAck = true;
                }
            });
            alertDialog.setCancelable(true);

            alertDialog.show();
        }

        managerIntent = new Intent(this, ContentManagerService.class);
        // onServiceConnected arrives later, asynchronously, so contentManagerService can still be
        // null while the picker is first shown.
        bindService(managerIntent, mContentManagerConnection, Context.BIND_AUTO_CREATE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_FRAGMENT, fragmentState);
        outState.putBoolean(KEY_LANGUAGE_CHOSEN, languageChosen);
        outState.putBoolean(KEY_DEMO_ACK, inDemoAck);
        super.onSaveInstanceState(outState);
    }

    private ServiceConnection mContentManagerConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service returns its own ContentManagerBinder from onBind
            // in this process.
            ContentManagerService.ContentManagerBinder binder = (ContentManagerService.ContentManagerBinder) service;
            contentManagerService = binder.getService();
            Log.d(TAG, "ServiceConnection");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            contentManagerService = null;
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy-unbind");
        // If nothing else started or bound the service, unbinding lets the system destroy it.
        unbindService(mContentManagerConnection);
        super.onDestroy();
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Each screen goes on the back stack, so super.onBackPressed pops the content screen back
        // to the picker. Back is never passed on from the picker, whose pop would leave the
        // container empty.
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    public void onBackPressed() {
        // Example: on the content screen, Back stops playback through languageUnset and returns to
        // the picker. Back again on the picker stops the service and closes the activity.
        if (languageChosen) {
            if (contentManagerService != null) {
                contentManagerService.languageUnset();
            }
            languageChosen = false;
            super.onBackPressed();
        } else {
            Log.d(TAG, "finishing :(");
            stopService(managerIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);

    }

    @Override
    public void onLanguageChoosen(Language language) {
        // A tap before the service is bound is ignored, and the picker stays.
        if (contentManagerService == null) {
            return;
        }
        // setLanguage prepares the audio synchronously, so title and image URL are set before the
        // new fragment reads them in its onCreate.
        languageChosen = true;
        Fragment fragment = ContentFragment.newInstance();
        contentManagerService.setLanguage(language);
        replaceFragment(fragment);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor() {
        // The runtime check is what guards these Lollipop calls; @TargetApi only tells lint they
        // are allowed. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take
        // effect.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.background));
        }
    }
}
