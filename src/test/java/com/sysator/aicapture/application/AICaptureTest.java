/*
 * Checks that the manifest's application is an AICapture and that creating it stores it in the
 * context holder.
 */
package com.sysator.aicapture.application;

import static org.junit.Assert.*;

import android.app.Application;

import app.context.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AICaptureTest {

    @Test
    public void theManifestsApplicationSetsTheContextHolder() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AICapture);
        assertSame(app, AppContextHolder.Holder.INSTANCE.application);
    }
}
