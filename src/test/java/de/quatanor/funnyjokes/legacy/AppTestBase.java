package de.quatanor.funnyjokes.legacy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh stand-in backend (stubs/JokeServer.java) and a fresh session.
 * Seed accounts are listed at the top of JokeServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;
    /** Finished and destroyed after each test, so no screen of it reacts in a later test. */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"client", "appContext"}) {
            Field field = LegacySession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        LegacySession.cacheUserId(0);
        LegacyPrefs.setSeenWelcome(app);
        LegacyPrefs.setLanguage(app, "en");
    }

    @After
    public void stopBackend() throws Exception {
        for (ActivityController<?> controller : launched) {
            try {
                controller.get().finish();
                controller.destroy();
            } catch (RuntimeException ignored) {
                // Already gone.
            }
        }
        server.stop();
    }

    protected LegacyApiClient client() {
        return LegacySession.client(app);
    }

    /** Signs in as the app does after LoginActivity: token kept, user id cached. */
    protected void signIn(String name) throws Exception {
        LegacySession.cacheUserFromAuth(client().login(name + "@example.com", name + "-pass-1"));
        LegacySession.saveToken(app, client().getAuthToken());
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent != null ? intent : new Intent(app, type));
        launched.add(controller);
        return controller.setup().get();
    }

    /** Lets background work finish and runs what it posted, until the condition holds (15 s). */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Taps the entry with this label in the newest option dialog (UiHelper.showOptionDialog). */
    protected static void chooseOption(String label) {
        ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.reason_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof TextView && label.equals(((TextView) option).getText().toString())) {
                option.performClick();
                return;
            }
        }
        fail("no option " + label + " in " + allText(options));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of each row of a list, rows ending in '|'; "" before it has an adapter. */
    protected static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(allText(list.getAdapter().getView(i, null, list))).append('|');
        }
        return out.toString();
    }

    /** All text shown inside a view tree, for assertions on list rows and dialogs. */
    protected static String allText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(allText(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
