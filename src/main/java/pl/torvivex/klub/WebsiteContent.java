/*
 * Turns a fetched club page into a sanitized HTML fragment, and tells whether a URL belongs to the
 * club site. extract() picks the main content container and puts the first sign-up link at the
 * top. It then strips page chrome and form controls, swaps embedded frames for links and unwraps
 * Google redirect links through directLink(). It keeps only HTTPS images and finally runs jsoup's
 * cleaner with a narrowed safelist.
 */
package pl.torvivex.klub;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

public final class WebsiteContent {
    private WebsiteContent() {}

    public static boolean isClubUrl(String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) return false;
            String host = uri.getHost();
            boolean club = "www.ks-dragon.org".equals(host) || "ks-dragon.org".equals(host);
            return club && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    public static String extract(Document page) {
        // The first selector that matches wins, and the document body is the last resort.
        Element body = page.selectFirst(".UtePc.RCETm");
        if (body == null) body = page.selectFirst("main");
        if (body == null) body = page.selectFirst("[role=main]");
        if (body == null) body = page.body();
        // The clone keeps later edits off the page. It also leaves the whole page, including
        // header and nav that are removed below, available to the sign-up search.
        body = body.clone();

        // Pierwszy przycisk zapisu z całej strony (rozpoznany po tekście) trafia na początek treści.
        for (Element link : page.select("a[href]")) {
            // The loop stops at the first matching link even when its target is not HTTPS, so
            // later buttons are never tried.
            if (link.text().trim().startsWith("ZAPISZ SIĘ")) {
                String target = directLink(link.absUrl("href"));
                if (target.startsWith("https://")) {
                    body.prependChild(new Element("p").appendChild(
                            new Element("a").attr("href", target).text(link.text())));
                }
                break;
            }
        }

        body.select("script,style,nav,[role=navigation],header,footer,noscript,form,button,input,textarea,select,template").remove();
        for (Element frame : body.select("iframe")) {
            String src = frame.absUrl("src");
            // absUrl gives an empty string when src cannot be resolved, which falls into the
            // removal branch.
            if (src.startsWith("https://")) {
                Element note = new Element("p").appendChild(
                        new Element("a").attr("href", src).text("Otwórz osadzony dokument lub kalendarz ↗"));
                frame.replaceWith(note);
            } else {
                frame.remove();
            }
        }
        for (Element link : body.select("a[href]")) {
            // Non-Google links come back unchanged, and any that are not HTTPS, mailto or tel lose
            // their href in the cleaner.
            link.attr("href", directLink(link.absUrl("href")));
        }
        for (Element image : body.select("img")) {
            String src = image.absUrl("src");
            // Zostają tylko obrazy HTTPS, z leniwym ładowaniem.
            if (src.startsWith("https://")) {
                // Writing the absolute URL makes the image independent of the page's base URI.
                image.attr("src", src);
                image.attr("loading", "lazy");
            } else {
                image.remove();
            }
        }

        Safelist safelist = Safelist.basicWithImages()
                .addTags("h1", "h2", "h3", "h4", "div", "section", "figure", "figcaption",
                        "table", "thead", "tbody", "tr", "th", "td", "hr")
                .addAttributes("img", "loading")
                .addAttributes("th", "colspan", "rowspan")
                .addAttributes("td", "colspan", "rowspan")
                .removeProtocols("a", "href", "ftp", "http")
                .addProtocols("a", "href", "https", "mailto", "tel")
                .removeProtocols("img", "src", "http");
        // The base URI lets the cleaner resolve relative URLs before it checks their protocols.
        return Jsoup.clean(body.html(), page.baseUri(), safelist);
    }

    /** Rozwija przekierowania google.com/url do docelowego adresu HTTPS. */
    private static String directLink(String value) {
        try {
            URI uri = URI.create(value);
            if (("www.google.com".equals(uri.getHost()) || "google.com".equals(uri.getHost()))
                    && "/url".equals(uri.getPath()) && uri.getRawQuery() != null) {
                for (String parameter : uri.getRawQuery().split("&")) {
                    String[] pair = parameter.split("=", 2);
                    if (pair.length == 2 && ("q".equals(pair[0]) || "url".equals(pair[0]))) {
                        String target = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                        if (target.startsWith("https://")) return target;
                    }
                }
            }
        } catch (Exception ignored) { }
        // A malformed URI, a decode failure or the lack of an HTTPS target all leave the original
        // value.
        return value;
    }
}
