/*
 * Robolectric tests that launch OnlineActivity with an intent carrying a "url" extra, then check
 * its views, how its WebViewClient routes links, its error view and its back handling. The helpers
 * build the launch intent, reach the layout root under the content frame, take the next activity
 * started on the application, and fake WebResourceRequests with a chosen URL and main-frame flag.
 * The tests find views by child index under the root: 0 is the top bar, 1 the error view and 2 the
 * WebView, so reordering that layout breaks every test.
 */
package pl.torvivex.klub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {
    private static final String START = "https://www.ks-dragon.org/treningi";

    /**
     * A null url leaves the extra out, which covers the missing-URL case; the controller is
     * returned unstarted so each test chooses create() or the full setup().
     */
    private static ActivityController<OnlineActivity> start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineActivity.class);
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity(OnlineActivity.class, intent);
    }

    /**
     * Returns the activity's own root view, the first child of the content frame; it is null when
     * the activity never set a content view.
     */
    private static ViewGroup root(OnlineActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Each call takes the intent off the shadow's queue, so two calls in a row see two different
     * starts, and null means nothing was started since the last read.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Only the URL and the main-frame flag vary; every request is otherwise a plain GET with a
     * gesture, not a redirect, and with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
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

        // A real WebView's getUrl() is null until the first page commits; the shadow's is not.
        ReflectionHelpers.setField(shadowWeb, "originalUrl", null);
        // With the page's URL cleared, the bar's third button falls back to the start URL, so the
        // first started intent carries START.
        bar.getChildAt(2).performClick();
        assertEquals(START, nextStarted().getData().toString());
        // The pushed history entry becomes the current page, so the second click hands that page
        // on as an ACTION_VIEW intent.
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
        // Both a missing extra and an http URL must finish during create() with no root view set.
        for (String url : new String[] {null, "http://www.ks-dragon.org/"}) {
            ActivityController<OnlineActivity> controller = start(url).create();
            assertTrue(controller.get().isFinishing());
            assertNull(root(controller.get()));
            // Destroying the controller keeps the first pass's activity from lingering into the
            // second.
            controller.destroy();
        }
    }

    @Test
    public void httpsLinksStayInsideAndOthersGoOutOnlyWhenSafe() {
        WebView web = (WebView) root(start(START).setup().get()).getChildAt(2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the https page itself, and no outside activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ks-dragon.org/plan", true)));
        assertNull(nextStarted());
        for (String out : new String[] {"https://accounts.google.com/signin", "mailto:biuro@ks-dragon.org",
                "geo:52.23,21.01"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(out, true)));
            assertEquals(out, nextStarted().getData().toString());
        }
        // A javascript: URL, and any link that is not for the main frame, is swallowed with true
        // and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("geo:52.23,21.01", false)));
        assertNull(nextStarted());

        // With activity checking on, an intent that nothing resolves fails to start, so the tel:
        // link falls back to a toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("tel:123456789", true));
        assertEquals("Brak aplikacji do otwarcia linku", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMainFrameErrorShowsTheMessageWhoseTapReloadsTheStartPage() {
        ViewGroup root = root(start(START).setup().get());
        View error = root.getChildAt(1);
        WebView web = (WebView) root.getChildAt(2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a subresource such as an image leaves the error view hidden; only a
        // main-frame error shows it.
        client.onReceivedError(web, request("https://ks-dragon.org/logo.png", false), null);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(web, request("https://ks-dragon.org/plan", true), null);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Loading another page first shows that the tap reloads START rather than the last URL.
        web.loadUrl("https://ks-dragon.org/plan");
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenCloses() {
        OnlineActivity activity = start(START).setup().get();
        ShadowWebView web = shadowOf((WebView) root(activity).getChildAt(2));
        // While history exists, back calls goBack once and keeps the activity; without history,
        // back finishes it.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
