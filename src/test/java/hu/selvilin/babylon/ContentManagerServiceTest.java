package hu.selvilin.babylon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerServiceTest {

    private Host host;
    private MainActivity main;
    private List<String> plays;

    /** The app launched, English chosen, the loop playing. */
    @Before
    public void chooseEnglish() throws Exception {
        host = new Host();
        plays = Host.read("stubs/plays.txt");
        host.launch();
        main = host.open();
        ((android.view.ViewGroup) main.findViewById(R.id.languages)).getChildAt(0).performClick();
        Host.await(() -> host.plays("loop.mp3"));
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private static String ack(int id) {
        return "{\"command\":\"play_res\",\"id\":" + id + "}";
    }

    private void sendAndAwaitAck(String request, int id) throws Exception {
        host.messaging.send(request);
        Host.await(() -> host.messaging.received.contains(ack(id)));
    }

    private String shownName() {
        Host.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContentFragment);
        return ((TextView) main.findViewById(R.id.txt_content)).getText().toString();
    }

    @Test
    public void playRequestsPlayInTurnThenTheLoop() throws Exception {
        JSONObject lion = new JSONObject(plays.get(1)).put("forced", false);
        sendAndAwaitAck(plays.get(0), 1);
        assertTrue(host.plays("gate_en.mp3"));
        Host.await(() -> "The Ishtar Gate".equals(shownName()));
        ImageView image = main.findViewById(R.id.png_content);
        Host.await(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicHeight() == 64);
        Drawable gate = image.getDrawable();

        sendAndAwaitAck(lion.toString(), 2);
        assertTrue(host.plays("gate_en.mp3"));
        Host.clock(Host.AUDIO_MS);
        assertTrue(host.plays("lion_en.mp3"));
        Host.await(() -> "The Lion of Babylon".equals(shownName()));
        // The lion's image is in place before the map's, which could otherwise come first.
        Host.await(() -> image.getDrawable() != gate);
        Host.clock(Host.AUDIO_MS);
        assertTrue(host.plays("loop.mp3"));
        Host.await(() -> "Welcome to the Ishtar Gate".equals(shownName()));
        Host.await(() -> image.getDrawable().getIntrinsicHeight() == 48);

        JSONObject notForced = new JSONObject(plays.get(0)).put("id", 3);
        notForced.remove("forced");
        JSONObject noId = new JSONObject(plays.get(0));
        noId.remove("id");
        JSONObject onlyHungarian = new JSONObject(plays.get(0)).put("id", 4)
                .put("items", new JSONArray().put(new JSONObject(plays.get(0)).getJSONArray("items").get(1)));
        host.messaging.send(notForced.toString());
        sendAndAwaitAck(onlyHungarian.toString(), 4);
        assertTrue(host.plays("loop.mp3"));
        host.messaging.send(noId.toString());
        sendAndAwaitAck(lion.put("id", 5).toString(), 5);
        assertTrue(host.plays("gate_en.mp3"));
        assertEquals(Arrays.asList(ack(1), ack(2), ack(4), ack(5)),
                Arrays.asList(host.messaging.received.stream().filter(o -> o.contains("play_res")).toArray()));

        ShadowMediaPlayer.addException(DataSource.toDataSource(BabylonApplication.BASE_URL + "lost.mp3"), new IOException("missing"));
        lion.put("id", 6).getJSONArray("items").getJSONObject(0).put("filename", "lost.mp3");
        sendAndAwaitAck(lion.toString(), 6);
        Host.clock(Host.AUDIO_MS);
        assertTrue(host.plays("lion_en.mp3"));
        Host.clock(Host.AUDIO_MS);
        assertTrue(host.plays("loop.mp3"));
    }

    @Test
    public void aNewHandlerGetsTheListenerWhenTheServiceIsBound() throws Exception {
        host.launch();
        host.service.onBind(new Intent(host.app, ContentManagerService.class));
        sendAndAwaitAck(plays.get(0), 1);
        assertTrue(host.plays("gate_en.mp3"));
    }

    @Test
    public void forcedRequestReplacesThePlayingItem() throws Exception {
        sendAndAwaitAck(plays.get(0), 1);
        assertTrue(host.plays("gate_en.mp3"));
        sendAndAwaitAck(plays.get(1), 2);
        assertTrue(host.plays("lion_en.mp3"));
        Host.await(() -> "The Lion of Babylon".equals(shownName()));
        Host.clock(Host.AUDIO_MS);
        assertTrue(host.plays("loop.mp3"));
    }

    @Test
    public void callsPauseOrStopAnItemButNotTheLoop() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertTrue(host.plays("loop.mp3"));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "1");

        sendAndAwaitAck(plays.get(0), 1);
        Host.clock(1000);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertFalse(host.player().isPlaying());
        int position = host.player().getCurrentPosition();
        assertTrue(position >= 1000);
        Host.clock(1000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "1");
        assertTrue(host.plays("gate_en.mp3"));
        assertEquals(position, host.player().getCurrentPosition());

        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "1");
        assertFalse(host.player().isPlaying());
        host.messaging.send(new JSONObject(plays.get(1)).put("id", 7).toString());
        host.messaging.send("{\"command\":\"ping\"}");
        Host.await(() -> host.messaging.received.contains("{\"command\":\"pong\"}"));
        assertFalse(host.messaging.received.contains(ack(7)));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "1");
        assertTrue(host.plays("gate_en.mp3"));
        assertEquals(0, host.player().getCurrentPosition());
    }

    @Test
    public void destroyingTheServiceStopsListening() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        host.service.onDestroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }

    @Test
    public void taskRemovalStopsListeningAndTheService() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        host.service.onTaskRemoved(null);
        assertSame(listener, shadowOf(telephony).getListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
