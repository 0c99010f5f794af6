package hu.selvilin.babylon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchGreetsInitializesAndStartsServiceAndMain() throws Exception {
        try (Host host = new Host()) {
            SplashActivity splash = host.launch();
            TextView greeting = splash.findViewById(R.id.fullscreen_content);
            assertEquals(splash.getString(R.string.greeting), greeting.getText().toString());
            assertEquals("fonts/exo/Exo-Bold.otf", shadowOf(greeting.getTypeface()).getFontDescription().getFamilyName());
            assertEquals("{\"command\":\"init_req\"}", host.messaging.received.peek());

            Host.await(() -> shadowOf(host.app).peekNextStartedService() != null);
            Intent service = shadowOf(host.app).getNextStartedService();
            assertEquals(ContentManagerService.class.getName(), service.getComponent().getClassName());
            assertEquals("loop.mp3", service.getStringExtra("loopUrl"));
            Intent main = shadowOf(host.app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("demo_mode", false));
            ArrayList<Language> languages = main.getParcelableArrayListExtra("languages");
            assertEquals(2, languages.size());
            assertEquals("hu", languages.get(1).getCode());
            assertEquals("Magyar", languages.get(1).getText());
            assertEquals("https://babel.atlas.example/babel/magyar.png", languages.get(1).getMapUrl());
        }
    }

    @Test
    public void noNetworkAsksToCheckTheSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(R.mipmap.wifi_icon, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
            assertEquals(splash.getString(R.string.no_service), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(splash.getString(R.string.check_settings), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(splash).getNextStartedActivity();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Settings.ACTION_WIFI_SETTINGS : null,
                    settings == null ? null : settings.getAction());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void unreachableServerOrNoLanguagesEndTheSplash() throws Exception {
        JSONObject noLang = new JSONObject(Host.read("stubs/init_res.json").get(0));
        noLang.remove("lang");
        try (Host host = new Host(noLang.toString())) {
            checkNetworkError(host.launch());
        }
        Host unreachable = new Host();
        unreachable.close();
        checkNetworkError(unreachable.launch());
    }

    private void checkNetworkError(SplashActivity splash) {
        Host.await(() -> splash.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((BabylonApplication) splash.getApplication()).getMessageHandler());
        assertEquals(ContentManagerService.class.getName(), shadowOf(splash.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Host.clock(1500);
        assertNull(shadowOf(splash.getApplication()).getNextStartedActivity());
    }
}
