/*
 * Checks the home list against the twelve soundboard numbers: each row must read "Soundboard N",
 * and a click on it must start the activity Audio4144N in the app's package, so 39 gives
 * Audio414439. The list is taken as the first child of the content view, and each click's started
 * activity is read back at once, before the next row is clicked.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** Each row shows a soundboard's title, and a tap opens the screen of that title. */
    @Test
    public void listsTheTwelveSoundboardsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);

        // The order here must match the rows' order in the list.
        String[] numbers = "39 43 45 46 47 48 49 51 52 53 54 55".split(" ");
        assertEquals(numbers.length, list.getCount());
        for (int i = 0; i < numbers.length; i++) {
            assertEquals("Soundboard " + numbers[i], list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeActivity.class.getPackage().getName() + ".Audio4144" + numbers[i],
                    started.getComponent().getClassName());
        }
    }
}
