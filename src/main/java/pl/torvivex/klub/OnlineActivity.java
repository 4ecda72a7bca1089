/*
 * Shows one HTTPS page, given in the "url" intent extra, inside a WebView whose whole layout is
 * built in code: a top bar with a close button and a button that hands the current page to another
 * app, a hidden error message, and the WebView filling the rest. HTTPS navigation stays inside the
 * WebView, except for accounts.google.com, which goes out through external(). external() opens
 * only https, mailto, tel and geo links. A failed main-frame load shows the error message, and
 * tapping it reloads the start page. Back walks the WebView history before closing.
 */
package pl.torvivex.klub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Wyświetla stronę HTTPS w WebView; linki spoza HTTPS i logowanie Google otwiera na zewnątrz. */
public class OnlineActivity extends Activity {
    private WebView web; private TextView error; private String startUrl;
    @Override public void onCreate(Bundle s){ super.onCreate(s); startUrl=getIntent().getStringExtra("url");
        // A missing or non-HTTPS extra closes the screen before any view is created, so web stays
        // null in that case.
        if(startUrl==null||!startUrl.startsWith("https://")){finish();return;}
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        LinearLayout bar=new LinearLayout(this); bar.setPadding(8,4,8,4); Button back=new Button(this); back.setText("‹ Wróć"); back.setOnClickListener(v->finish()); bar.addView(back);
        // Before the first page commits, getUrl() can be null, so the button falls back to
        // startUrl.
        TextView title=new TextView(this); title.setText("KS Dragon · online"); title.setGravity(Gravity.CENTER); bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); Button browser=new Button(this); browser.setText("↗"); browser.setContentDescription("Otwórz w przeglądarce"); browser.setOnClickListener(v->external(web.getUrl()==null?startUrl:web.getUrl())); bar.addView(browser); root.addView(bar);
        // Retry always reloads startUrl, not the page that failed.
        error=new TextView(this); error.setPadding(20,16,20,16); error.setText("Nie udało się wczytać strony. Sprawdź internet. Dotknij, aby spróbować ponownie, lub użyj przycisku ↗."); error.setVisibility(View.GONE); error.setOnClickListener(v->{error.setVisibility(View.GONE);web.loadUrl(startUrl);}); root.addView(error);
        web=new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.setWebViewClient(new WebViewClient(){ public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ Uri u=r.getUrl(); String host=u.getHost(); if("https".equals(u.getScheme())&&host!=null){ if(host.equals("accounts.google.com")){external(u.toString());return true;} return false; }
                if(r.isForMainFrame())external(u.toString()); return true; }
            // Only main-frame errors show the message, and failed subresources are ignored. A
            // height of 0 with weight 1 makes the WebView take the space left below the bar and
            // the message.
            public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())error.setVisibility(View.VISIBLE);}}); root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); web.loadUrl(startUrl);
    }
    /**
     * Other schemes are dropped silently. An exception, such as when no app can handle the intent,
     * shows the toast instead.
     */
    private void external(String url){try{Uri u=Uri.parse(url);String s=u.getScheme();if("https".equals(s)||"mailto".equals(s)||"tel".equals(s)||"geo".equals(s))startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){Toast.makeText(this,"Brak aplikacji do otwarcia linku",Toast.LENGTH_LONG).show();}}
    @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else finish();}
    /**
     * web is null when onCreate finished early, so the check is needed here.
     */
    @Override public void onDestroy(){if(web!=null)web.destroy();super.onDestroy();}
}
