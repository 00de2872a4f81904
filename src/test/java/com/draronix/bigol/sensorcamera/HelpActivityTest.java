/*
 * Drives the help screen under Robolectric: builds its options menu, selects each item in turn and
 * checks which activity each selection starts, then presses Back on two help pages and on help
 * itself to check where each one returns.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Sends Back through CameraHost and returns only the class name of the activity the page
     * starts next, so each Back check is a plain name comparison.
     */
    private static String afterBack(Activity page) {
        CameraHost.key(page, KeyEvent.KEYCODE_BACK);
        return CameraHost.nextStarted(page).getComponent().getClassName();
    }

    @Test
    public void helpMenuOpensItsPagesAndBackLeadsHome() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        // Must follow the menu's item order, since item i is expected to open pages[i].
        Class<?>[] pages = {CompositionActivity.class, Example1Activity.class, CameraActivity.class};
        for (int item = 0; item < pages.length; item++) {
            help.onOptionsItemSelected(menu.getItem(item));
            assertEquals(pages[item].getName(), CameraHost.nextStarted(help).getComponent().getClassName());
        }
        assertEquals(HelpActivity.class.getName(), afterBack(Robolectric.buildActivity(CompositionActivity.class).setup().get()));
        assertEquals(HelpActivity.class.getName(), afterBack(Robolectric.buildActivity(Example1Activity.class).setup().get()));
        assertEquals(CameraActivity.class.getName(), afterBack(help));
    }
}
