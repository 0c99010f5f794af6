package hu.selvilin.babylon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;
import stubs.MessagingServer;

/**
 * Does the host's part, as Android and the device do: runs both stand-ins, lets any audio play for
 * AUDIO_MS, launches the splash, creates the service that the splash started and serves it to
 * bindService, and opens the MainActivity that the splash started.
 */
class Host implements Closeable {

    static final int AUDIO_MS = 3000;

    final BabylonApplication app = (BabylonApplication) RuntimeEnvironment.getApplication();
    final MessagingServer messaging;
    final ContentServer content = new ContentServer();
    ContentManagerService service;
    ActivityController<MainActivity> main;

    Host(String initRes) throws Exception {
        // A new process: Robolectric drops what a test left on the main looper, Volley's answers too.
        ReflectionHelpers.setStaticField(MySingleton.class, "instance", null);
        MainActivity.contentManagerService = null;
        messaging = new MessagingServer(initRes);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
    }

    Host() throws Exception {
        this(read("stubs/init_res.json").get(0));
    }

    static List<String> read(String file) throws Exception {
        return Files.readAllLines(Paths.get(file));
    }

    SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> splash.isFinishing());
        return splash;
    }

    MainActivity open() {
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ContentManagerService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> MainActivity.contentManagerService == service);
        return main.get();
    }

    MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mPlayer");
    }

    /** The source that the player plays, or null while it is silent. */
    String audio() {
        return player().isPlaying() ? ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource") : null;
    }

    boolean plays(String path) {
        return (BabylonApplication.BASE_URL + path).equals(audio());
    }

    /** Moves the main looper's clock on by ms. */
    static void clock(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper's clock run along with the real one until done, ten seconds at most. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            clock(20);
        }
    }

    @Override
    public void close() throws java.io.IOException {
        if (app.getMessageHandler() != null) {
            app.getMessageHandler().close();
        }
        messaging.close();
        content.close();
    }
}
