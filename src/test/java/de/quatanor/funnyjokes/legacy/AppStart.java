package de.quatanor.funnyjokes.legacy;

import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.ui.HomeActivity;

import org.junit.Test;

/**
 * The app's start here: the stand-in backend and the launcher, HomeActivity, in Robolectric.
 * Prints what the home screen lists. Run with: mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = home.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("Home (" + server.baseUrl + "):");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + allText(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        }
    }
}
