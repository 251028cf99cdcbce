/*
 * Checks isAppVersionHigherThanMinVersion against the app's own version 1.0.0, comparing the
 * dotted parts as numbers from left to right.
 */
package com.pelnetia.connect.cuo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CUOUtilTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // The app's own versionName is 1.0.0.
        assertTrue(CUOUtil.isAppVersionHigherThanMinVersion(RuntimeEnvironment.getApplication(), "1.0.0"));
        // An equal version passes, so the minimum itself is accepted, and 0.10 passes because its
        // first part, 0, is below 1.
        assertTrue(CUOUtil.isAppVersionHigherThanMinVersion(RuntimeEnvironment.getApplication(), "0.10"));
        // The third part 10 is above 0, so 1.0.0 falls short.
        assertFalse(CUOUtil.isAppVersionHigherThanMinVersion(RuntimeEnvironment.getApplication(), "1.0.10"));
        assertFalse(CUOUtil.isAppVersionHigherThanMinVersion(RuntimeEnvironment.getApplication(), "1.0.0.1"));
    }
}
