package pl.torvivex.klub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {
    private static final String START = "https://www.ks-dragon.org/treningi";

    private static ActivityController<OnlineActivity> start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineActivity.class);
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity(OnlineActivity.class, intent);
    }

    private static ViewGroup root(OnlineActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensThePageUnderTheAppsThemeAndItsBarClosesOrHandsItOn() {
        OnlineActivity activity = start(START).setup().get();
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        ViewGroup root = root(activity);
        LinearLayout bar = (LinearLayout) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(2);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(START, shadowWeb.getLastLoadedUrl());

        bar.getChildAt(2).performClick();
        assertEquals(START, nextStarted().getData().toString());
        shadowWeb.pushEntryToHistory("https://ks-dragon.org/kontakt");
        bar.getChildAt(2).performClick();
        Intent shared = nextStarted();
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        assertEquals("https://ks-dragon.org/kontakt", shared.getData().toString());

        assertEquals("‹ Wróć", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingOrPlainHttpUrlClosesBeforeAnyView() {
        for (String url : new String[] {null, "http://www.ks-dragon.org/"}) {
            ActivityController<OnlineActivity> controller = start(url).create();
            assertTrue(controller.get().isFinishing());
            assertNull(root(controller.get()));
            controller.destroy();
        }
    }
}
