package hu.selvilin.babylon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ViewGroup languages(MainActivity main) {
        return shown(main).getView().findViewById(R.id.languages);
    }

    @Test
    public void pickerListsLanguagesWithFlagsAndComesBackAfterRecreation() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = host.open();
            assertTrue(TextUtils.isEmpty(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()));
            assertTrue(TextUtils.isEmpty(main.getSupportActionBar().getTitle()));
            ViewGroup list = languages(main);
            assertEquals(2, list.getChildCount());
            assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("Magyar", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
            for (int i = 0; i < 2; i++) {
                ImageView flag = list.getChildAt(i).findViewById(R.id.flag);
                Host.await(() -> flag.getDrawable() != null);
            }

            main = host.main.recreate().get();
            assertTrue(shown(main) instanceof LanguageFragment);
            assertEquals(2, languages(main).getChildCount());
        }
    }

    @Test
    public void aTapBeforeTheServiceIsBoundIsIgnored() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, ContentManagerService.class));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
            languages(main).getChildAt(0).performClick();
            assertTrue(shown(main) instanceof LanguageFragment);
        }
    }

    @Test
    public void demoNoticeShowsUntilOkIsTapped() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = host.open();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.demo), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(main.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.await(() -> !dialog.isShowing());

            host.main.recreate();
            Robolectric.buildActivity(MainActivity.class, main.getIntent().putExtra("demo_mode", false)).setup();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void choosingALanguageLoopsTheMusicAndShowsMessageAndMap() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = host.open();
            languages(main).getChildAt(1).performClick();
            Host.await(() -> host.plays("loop.mp3"));
            assertTrue(host.player().isLooping());
            Host.await(() -> shown(main) instanceof ContentFragment);
            View content = shown(main).getView();
            Host.await(() -> "Udvozoljuk az Istar-kapunal".equals(((TextView) content.findViewById(R.id.txt_content)).getText().toString()));
            Host.await(() -> ((ImageView) content.findViewById(R.id.png_content)).getDrawable() != null);
        }
    }

    @Test
    public void backLeavesTheContentThenThePicker() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = host.open();
            languages(main).getChildAt(0).performClick();
            Host.await(() -> host.plays("loop.mp3"));

            main.onBackPressed();
            assertFalse(host.player().isPlaying());
            assertTrue(shown(main) instanceof LanguageFragment);
            assertFalse(main.isFinishing());

            main.onBackPressed();
            assertEquals(ContentManagerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }
}
