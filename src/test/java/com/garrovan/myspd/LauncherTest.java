/*
 * Asks the package manager for the app's launch intent and builds the activity it names, as a
 * device launcher would. It then builds whatever activity that first screen started and reads the
 * latest alert dialog. The test asserts that, on a fresh install with no saved settings, the
 * screen reached is TermsDialog showing the terms title.
 */
package com.garrovan.myspd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way the launcher does and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheTermsOnAFirstRun() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whatever activity is
        // registered as launcher rather than naming it.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, during which it starts the
        // next screen; Robolectric records that start instead of running it.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // The recorded start is built by hand, since Robolectric does not launch started
        // activities on its own.
        final Intent next = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Cast to AlertDialog because the shadow's title getter is read from the dialog the terms
        // screen shows.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final CharSequence title = shadowOf(dialog).getTitle();
        System.out.println("Screen opened: " + next.getComponent().getShortClassName() + " \"" + title + "\"");

        assertEquals(TermsDialog.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.terms_dialog_title), title.toString());
    }
}
