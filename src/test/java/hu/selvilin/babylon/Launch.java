package hu.selvilin.babylon;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (mvn -B test -Dtest=Launch): the app as Android would run it, with both stand-ins. It
 * taps the language named by -Dlanguage (the first by default), hands the messaging stand-in each
 * play request of the file -Dplays (stubs/plays.txt by default), presses Back twice and prints what
 * the app shows and plays after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private Host host;
    private MainActivity main;

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets half a second pass, then prints the screen, the audio and what the stand-in received. */
    private void print(String step) {
        View screen = main.getWindow().getDecorView();
        long until = System.currentTimeMillis() + 500;
        Host.await(() -> System.currentTimeMillis() > until);
        System.out.println("== " + step);
        if (screen.findViewById(R.id.txt_content) != null) {
            System.out.println("shows: " + text(screen, R.id.txt_content) + "; image " + host.service.getImgUrl() + " "
                    + (((ImageView) screen.findViewById(R.id.png_content)).getDrawable() != null ? "arrived" : "missing"));
        }
        String audio = host.audio();
        System.out.println("plays: " + (audio == null ? "nothing" : audio + (host.player().isLooping() ? " (looping)" : "")));
        for (String received; (received = host.messaging.received.poll()) != null; ) {
            System.out.println("messaging stand-in received: " + received);
        }
    }

    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            this.host = host;
            System.out.println("== splash\nshows: " + text(host.launch().getWindow().getDecorView(), R.id.fullscreen_content));
            main = host.open();
            ViewGroup languages = main.findViewById(R.id.languages);
            View chosen = languages.getChildAt(0);
            for (int i = 0; i < languages.getChildCount(); i++) {
                View language = languages.getChildAt(i);
                Host.await(() -> ((ImageView) language.findViewById(R.id.flag)).getDrawable() != null);
                System.out.println("language: " + text(language, R.id.name) + ", flag arrived");
                if (text(language, R.id.name).equals(System.getProperty("language"))) {
                    chosen = language;
                }
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + text(dialog.getWindow().getDecorView(), android.R.id.message) + " [OK]");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }

            chosen.performClick();
            print("chose " + text(chosen, R.id.name));
            for (String request : Host.read(System.getProperty("plays", "stubs/plays.txt"))) {
                host.messaging.send(request);
                print("play request " + request);
                Host.clock(Host.AUDIO_MS);
                print("played");
            }
            main.onBackPressed();
            print("back: picker shown " + (main.findViewById(R.id.languages) != null));
            main.onBackPressed();
            System.out.println("== back: service stopped " + (shadowOf(host.app).getNextStoppedService() != null)
                    + ", main closing " + main.isFinishing());
        }
    }
}
