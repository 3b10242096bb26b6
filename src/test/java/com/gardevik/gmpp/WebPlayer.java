package com.gardevik.gmpp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a WebView's part, which Robolectric's WebView does not: fetches pages from the server
 * with the WebView's cookies, and hands the app's own WebViewClient and JavaScript bridge what a
 * WebView would (page started, page finished, a tapped link, a bridge call).
 */
public final class WebPlayer {

    private WebPlayer() {
    }

    /** A GET as the WebView sends it: its cookies go along, the cookies set come back into it. */
    public static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
                for (String s : h.getValue())
                    CookieManager.getInstance().setCookie(url, s);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The web view loads url: page started, the page from the server, page finished. */
    public static String load(WebView view, String url) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        shadowOf(view).pushEntryToHistory(url);
        String html = fetch(url);
        client.onPageFinished(view, url);
        return html;
    }

    /** The page goes to url (a tapped link): the app's client takes it, or the web view loads it. */
    @SuppressWarnings("deprecation")
    public static boolean go(WebView view, String url) throws IOException {
        if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url))
            return true;
        load(view, url);
        return false;
    }

    /** The address of the first link on the page whose address contains part, or whose text is part. */
    public static String link(String html, String pageUrl, String part) throws IOException {
        Matcher m = Pattern.compile("href=\"([^\"]*)\"[^>]*>([^<]*)<").matcher(html);
        while (m.find()) {
            String href = m.group(1).replace("&amp;", "&");
            if (href.contains(part) || m.group(2).equals(part))
                return href.contains("://") ? href : new URL(new URL(pageUrl), href).toString();
        }
        throw new AssertionError("no link with " + part + " on the page");
    }

    /** The page's script calls the bridge object the app added under name. */
    public static Object bridge(WebView view, String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    public static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }
}
