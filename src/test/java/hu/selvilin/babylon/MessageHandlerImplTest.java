package hu.selvilin.babylon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerImplTest {

    @Test
    public void pingIsAnsweredWithPong() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            host.messaging.send("{\"command\":\"ping\"}");
            Host.await(() -> host.messaging.received.contains("{\"command\":\"pong\"}"));
        }
    }

    @Test
    public void playTerminatedReplaysTheLastRequestAndCloseEndsReading() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            host.open();
            host.messaging.send(Host.read("stubs/plays.txt").get(0));
            String ack = "{\"command\":\"play_res\",\"id\":1}";
            Host.await(() -> host.messaging.received.contains(ack));

            host.app.getMessageHandler().playTerminated();
            Host.await(() -> host.messaging.received.stream().filter(ack::equals).count() == 2);

            host.app.getMessageHandler().close();
            assertTrue(host.messaging.closed());
        }
    }

    @Test
    public void aConnectionTheServerEndsStopsReadingAndIsReported() throws Exception {
        try (Host host = new Host()) {
            SplashActivity splash = host.launch();
            assertTrue(host.messaging.drop());
            Host.await(() -> splash.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
