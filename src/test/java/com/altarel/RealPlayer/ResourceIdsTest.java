/*
 * Pins the numeric value of R.string.app_name and checks that resolving that raw id through the
 * application context still gives the expected name, so a change that shifts resource ids fails
 * here.
 */
package com.altarel.RealPlayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
    @Test
    public void resourcesKeepTheFirstCommitsIds()
    {
        Context context = RuntimeEnvironment.getApplication();
        // 0x7f070001 is string app_name in the first commit's R.java.
        assertEquals(0x7f070001, R.string.app_name);
        assertEquals("RealPlayer", context.getString(0x7f070001));
    }
}
