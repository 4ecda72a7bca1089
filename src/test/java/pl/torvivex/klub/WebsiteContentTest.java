/*
 * Plain JUnit tests of WebsiteContent's static helpers: isClubUrl, and extract, which picks the
 * page's main content and cleans it. The extract helper parses with a base URI on the club host,
 * so relative links resolve against it, as the absolute logo URL in the last test shows. The
 * expected strings are exact serialized HTML, so a change in attribute order or whitespace also
 * fails them.
 */
package pl.torvivex.klub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.junit.Test;

public class WebsiteContentTest {
    private static String extract(String html) {
        return WebsiteContent.extract(Jsoup.parse(html, "https://www.ks-dragon.org/strona/"));
    }

    @Test
    public void clubUrlsAreHttpsOnTheClubHostsAndDefaultPort() {
        // Accepted: https on either host form, with an explicit 443 counted as the default port.
        for (String url : new String[] {"https://www.ks-dragon.org/a", "https://ks-dragon.org:443/"}) {
            assertTrue(url, WebsiteContent.isClubUrl(url));
        }
        // Rejected in turn: plain http, a longer host that merely starts with the club name,
        // another port, user info, an unparseable URL and null.
        for (String url : new String[] {"http://ks-dragon.org/", "https://ks-dragon.org.evil.com/",
                "https://ks-dragon.org:8443/", "https://user@ks-dragon.org/", "https://ks dragon", null}) {
            assertFalse(url, WebsiteContent.isClubUrl(url));
        }
    }

    @Test
    public void theFirstMatchingContainerWins() {
        // The class-pair container wins over an earlier main, so selectors are tried by priority,
        // not document order; main beats role='main', and with neither the whole body is kept.
        assertEquals("<p>a</p>", extract("<main><p>m</p></main><div class='UtePc RCETm'><p>a</p></div>"));
        assertEquals("<p>m</p>", extract("<p>x</p><main><p>m</p></main><div role='main'><p>r</p></div>"));
        assertEquals("<p>r</p>", extract("<p>x</p><div role='main'><p>r</p></div>"));
        assertEquals("<p>x</p>", extract("<p>x</p>"));
    }

    @Test
    public void theFirstSignUpLinkOfThePageGoesOnTopOnlyWhenHttps() {
        // The redirect's percent-decoded q parameter becomes the href and the link sits above the
        // content; only the first sign-up link counts, so the later one is ignored.
        String redirect = "https://www.google.com/url?q=https%3A%2F%2Fforms.example%2Fz%3Fa%3D1&sa=D";
        assertEquals("<p><a href=\"https://forms.example/z?a=1\" rel=\"nofollow\">ZAPISZ SIĘ</a></p>\n<p>m</p>",
                extract("<header><a href='" + redirect + "'>ZAPISZ SIĘ</a></header>"
                        + "<main><p>m</p></main><a href='https://b.example/'>ZAPISZ SIĘ teraz</a>"));
        // When the first sign-up link is plain http nothing is added, and the later https one is
        // not used instead.
        assertEquals("<p>m</p>", extract("<a href='http://a.example/'>ZAPISZ SIĘ</a>"
                + "<main><p>m</p></main><a href='https://b.example/'>ZAPISZ SIĘ</a>"));
    }

    @Test
    public void pageChromeFramesLinksAndImagesAreCleaned() {
        // Chrome and forms are dropped, an https iframe becomes a link at the top while an http
        // one goes, redirects to https are unwrapped, http links lose their href, every link gets
        // nofollow, and images turn absolute and lazy or are dropped when http.
        String html = extract("<main><script>x()</script><style>p{}</style><nav>n</nav><header>h</header>"
                + "<footer>f</footer><form><input name='q'><button>b</button></form>"
                + "<iframe src='https://calendar.example/c'></iframe><iframe src='http://old.example/'></iframe>"
                + "<a href='https://google.com/url?url=https%3A%2F%2Fdocs.example%2Fd'>d</a>"
                + "<a href='https://www.google.com/url?q=http%3A%2F%2Fold.example%2F'>g</a>"
                + "<a href='mailto:biuro@ks-dragon.org'>m</a><a href='http://old.example/'>h</a>"
                + "<img src='/logo.png'><img src='http://old.example/i.png'></main>");
        assertEquals("<p><a href=\"https://calendar.example/c\" rel=\"nofollow\">Otwórz osadzony dokument lub kalendarz ↗</a></p>\n"
                + "<a href=\"https://docs.example/d\" rel=\"nofollow\">d</a>"
                + "<a href=\"https://www.google.com/url?q=http%3A%2F%2Fold.example%2F\" rel=\"nofollow\">g</a>"
                + "<a href=\"mailto:biuro@ks-dragon.org\" rel=\"nofollow\">m</a><a rel=\"nofollow\">h</a>"
                + "<img src=\"https://www.ks-dragon.org/logo.png\" loading=\"lazy\">", html);
    }
}
