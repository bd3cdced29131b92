/*
 * Robolectric tests of the help and feedback screen, hosted by a small activity that adds the
 * fragment the way the "Support" drawer item does. open starts the host and idles the looper so
 * that the fragment and its tabs are built. openTopic clicks a help list row, takes the intent the
 * fragment started from the host's shadow and launches HelpContentActivity with it. The tests
 * check the tab order, the support URL loaded in the feedback tab, the topic list, the images and
 * bullet spans in a topic's styled text, and whether ads show. The ad test also depends on a
 * LocalSettings flag that persists in the application between hosts.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.ServerConfig;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.FeedbackFragment.HelpFeedbackWebFragment;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment.HelpContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackFragmentTest {

    /** Stands for MainActivity: puts the fragment in its content as the "Support" drawer item does. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment replaces android.R.id.content, so it fills the activity's window under
            // the tag "CURRENT_FRAGMENT".
            getFragmentManager().beginTransaction().replace(android.R.id.content, new HelpFeedbackFragment(), "CURRENT_FRAGMENT").commit();
        }
    }

    private static Host open() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The fragment transaction is committed asynchronously, so the looper must idle before the
        // fragment's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static HelpContentActivity openTopic(Host host, int position) {
        ListView list = (ListView) host.findViewById(R.id.helpListView);
        // A fresh row view is built for the click; the fragment then starts an activity, which the
        // shadow records instead of launching.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(host).getNextStartedActivity();
        HelpContentActivity content = Robolectric.buildActivity(HelpContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return content;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithFeedbackAndHelpTabs() {
        TabLayout tabs = (TabLayout) open().findViewById(R.id.help_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Feedback", tabs.getTabAt(0).getText());
        assertEquals("Help", tabs.getTabAt(1).getText());
    }

    @Test
    public void feedbackTabLoadsSupportPage() {
        Host host = open();
        WebView web = null;
        // The tab pages live in the support fragment manager, and the feedback page's root view is
        // the WebView itself.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof HelpFeedbackWebFragment) web = (WebView) f.getView();
        }
        assertEquals(ServerConfig.getSupportUrl(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpListShowsTopics() {
        Host host = open();
        ListView list = (ListView) host.findViewById(R.id.helpListView);
        // Eight topics are listed; row 0 is "Scan", with its subtitle.
        assertEquals(8, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Scan", text(row, R.id.help_item_title));
        assertEquals("Scan paper documents with the camera", text(row, R.id.help_item_subtitle));
    }

    @Test
    public void topicShowsContentWithImagesAndBullets() {
        HelpContentActivity content = openTopic(open(), 0);
        View root = content.getWindow().getDecorView();
        assertEquals("Scan", text(root, R.id.titleview));
        assertEquals("Scan paper documents with the camera", text(root, R.id.subtitleview));
        Spanned shown = (Spanned) ((TextView) root.findViewById(R.id.contentview)).getText();
        // Topic 0 carries six inline images and three bullets.
        assertEquals(6, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        BulletSpan[] bullets = shown.getSpans(0, shown.length(), BulletSpan.class);
        assertEquals(3, bullets.length);
        for (BulletSpan bullet : bullets) {
            // each bullet starts its line where its marker was
            assertEquals('\n', shown.charAt(shown.getSpanStart(bullet) - 1));
        }
        assertFalse(shown.toString().contains("[1]"));

        // the PDF topic has no icons: no images, its bullets still shown
        Spanned pdf = (Spanned) ((TextView) openTopic(open(), 4).findViewById(R.id.contentview)).getText();
        assertEquals(0, pdf.getSpans(0, pdf.length(), ImageSpan.class).length);
        assertEquals(3, pdf.getSpans(0, pdf.length(), BulletSpan.class).length);
    }

    @Test
    public void adsShowOnlyToUsersWhoAreNeitherPremiumFreeNorRegistered() {
        Host host = open();
        // A default user sees the ad both in the fragment and in a topic page.
        assertEquals(View.VISIBLE, host.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, openTopic(host, 1).findViewById(R.id.adView).getVisibility());

        // The registered flag is saved in LocalSettings, so a new host and topic opened afterwards
        // read it and hide the ad with GONE.
        new LocalSettings(host).markRegisteredUser();
        host = open();
        assertEquals(View.GONE, host.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, openTopic(host, 1).findViewById(R.id.adView).getVisibility());
    }
}
