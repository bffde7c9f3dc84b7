/*
 * Drives the about screen the way a user reaches it. The launcher's intent is started, the map it
 * forwards to is started, and the map's menu starts AboutActivity; start turns each of these
 * intents into a set-up activity. The test then checks every tab's asset page and title, checks
 * that the page client hands web and mail links to other apps, and recreates the activity to see
 * the chosen tab survive.
 */
package com.garrovan.myspd.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrovan.myspd.R;
import com.garrovan.myspd.settings.ISettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/**
 * Opens the about pages from the map menu and walks their tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void mapMenuOpensTheAboutTabsWithTheirPagesAndLinks() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ISettings settings = RoboGuice.getInjector(app).getInstance(ISettings.class);
        // Both flags are written to the injected settings before the launcher runs; the test then
        // treats the launcher's next started activity as the map screen.
        settings.setTermsAccepted();
        settings.setShownDiscontinueDialog();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // getNextStartedActivity removes that intent from the shadow's queue, so each later call
        // returns the next intent only.
        final Activity map = start(shadowOf(app).getNextStartedActivity()).get();
        shadowOf(map).clickMenuItem(R.id.menu_about);
        final ActivityController<? extends Activity> aboutScreen = start(shadowOf(app).getNextStartedActivity());
        final FragmentActivity about = (FragmentActivity) aboutScreen.get();
        assertEquals(AboutActivity.class, about.getClass());

        final String[] urls = {"info", "how", "data", "routing", "tracks", "history", "terms", "license"};
        final String[] titles = {app.getString(R.string.about) + " " + app.getString(R.string.app_name) + " 1.0",
                app.getString(R.string.about_how_window_title), app.getString(R.string.about_data_window_title),
                app.getString(R.string.about_routing_window_title), app.getString(R.string.about_tracks_window_title),
                app.getString(R.string.about_history_window_title), app.getString(R.string.about_terms_window_title),
                app.getString(R.string.about_license_window_title)};
        final TabHost tabs = (TabHost) about.findViewById(android.R.id.tabhost);
        assertEquals(urls.length, tabs.getTabWidget().getTabCount());
        for (int i = 0; i < urls.length; i++) {
            tabs.setCurrentTab(i);
            // The tabs swap support fragments, so pending transactions run first to put the new
            // tab's WebView and title in place before they are looked up.
            about.getSupportFragmentManager().executePendingTransactions();
            final WebView web = (WebView) about.findViewById(R.id.about_web);
            final String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/about_" + urls[i] + ".html", url);
            // The page ships with the app.
            app.getAssets().open(Uri.parse(url).getLastPathSegment()).close();
            // onPageFinished is called by hand, as a finished load would on a device, before the
            // title is read.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            assertEquals(titles[i], ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        }

        final WebView web = (WebView) about.findViewById(R.id.about_web);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called directly with a web link and must start an ACTION_VIEW intent
        // carrying that exact URL.
        client.shouldOverrideUrlLoading(web, "http://www.openstreetmap.org/");
        final Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.openstreetmap.org/", browser.getDataString());
        // A mailto link becomes an ACTION_SEND intent of type message/rfc822, with the address in
        // EXTRA_EMAIL and the subject taken from the link's query.
        client.shouldOverrideUrlLoading(web, "mailto:support@example.org?subject=Feedback");
        final Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A turned phone keeps the chosen tab and shows its page.
        tabs.setCurrentTab(3);
        // recreate rebuilds the activity from its saved state; tab 3 is the fourth entry of urls,
        // routing.
        final FragmentActivity turned = (FragmentActivity) aboutScreen.recreate().get();
        turned.getSupportFragmentManager().executePendingTransactions();
        assertEquals(3, ((TabHost) turned.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals("file:///android_asset/about_routing.html", shadowOf((WebView) turned.findViewById(R.id.about_web)).getLastLoadedUrl());
    }

    /**
     * Starts the activity an intent names, as the system would.
     */
    private static ActivityController<? extends Activity> start(Intent pIntent) throws ClassNotFoundException {
        // The intent must name its component, since the class is resolved from getComponent; setup
        // then takes the activity through its start-up lifecycle.
        return Robolectric.buildActivity(Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class), pIntent).setup();
    }
}
