/*
 * Runs a full-screen Android shell that shows a splash image and a centered text label, and then
 * loads a game page into a WebView. Settings come from the JSON asset config.json, which is read
 * synchronously in onCreate. If that asset names a platform host and a game id, a background
 * thread fetches a remote config that may replace it. Every path ends in onConfigReady, which
 * switches back to the main thread and loads the page. The splash is hidden when the first page
 * finishes loading, or after eight seconds, whichever comes first.
 */
package com.game.shell;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView webView;
    private ProgressBar progressBar;
    private ImageView splashView;
    private TextView loadingText;
    /**
     * Holds the local config, and later possibly the remote one; stays null when the asset can't
     * be read or parsed, which turns off theming, the remote fetch and page loading.
     */
    private JSONObject config;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before the orientation and theme lookups below, since both read config.
        loadLocalConfig();
        // Compared against Configuration's constants, so a value of 2 (ORIENTATION_LANDSCAPE)
        // gives landscape and any other value, or a missing key, gives portrait.
        int orientation = config != null
            ? config.optInt("orientation", Configuration.ORIENTATION_PORTRAIT) : Configuration.ORIENTATION_PORTRAIT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (config != null) {
            try {
                String themeColor = config.optString("themeColor", "#1a1a2e");
                // Color.parseColor throws on a malformed string such as "blue1"; the catch then
                // leaves the window's default background in place.
                getWindow().getDecorView().setBackgroundColor(Color.parseColor(themeColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // A horizontal 0–100 bar, 10 px tall across the top, kept hidden until WebChromeClient
        // reports progress.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(View.generateViewId());
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, 10));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);
        loadingText = new TextView(this);
        // This label stays visible while config is resolved; onConfigReady hides it.
        loadingText.setText("\u52a0\u8f7d\u4e2d...");
        loadingText.setTextSize(18);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingText.setLayoutParams(tParams);
        layout.addView(loadingText);
        webView = new WebView(this);
        RelativeLayout.LayoutParams wParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Anchoring the WebView below the bar needs the generated id set on the bar above.
        wParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        webView.setLayoutParams(wParams);
        webView.setVisibility(View.GONE);
        layout.addView(webView);
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The splash is added last, so in the RelativeLayout it draws over every other child. If
        // the resource can't be set, the field becomes null and hideSplash does nothing.
        try {
            splashView.setImageResource(R.drawable.splash);
            layout.addView(splashView);
        } catch (Throwable t) {
            splashView = null;
        }
        setContentView(layout);
        // The WebView is configured before the fetch starts, because onConfigReady may call
        // loadGame soon after.
        setupWebView();
        fetchRemoteConfig();
        // This is a fallback: after 8000 ms the splash is hidden even if no page has finished
        // loading, for example when no URL is configured.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { hideSplash(); }
        }, 8000);
    }

    /**
     * Called from both the timer and onPageFinished, so it is written to be called more than once;
     * the visibility check makes later calls no-ops.
     */
    private void hideSplash() {
        if (splashView != null && splashView.getVisibility() != View.GONE) {
            splashView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the whole asset into memory in 4 KB chunks. Any failure (a missing file, a bad charset
     * or invalid JSON) is only logged and leaves config null.
     */
    private void loadLocalConfig() {
        try {
            InputStream is = getAssets().open("config.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
            is.close();
            byte[] data = bos.toByteArray();
            String charset = "UTF-8";
            // Bytes FF FE at the start mark UTF-16LE; everything else is decoded as UTF-8.
            if (data.length >= 2 && (data[0]&0xff) == 0xFF && (data[1]&0xff) == 0xFE)
                charset = "UTF-16LE";
            String jsonStr = new String(data, charset).trim();
            // Remove BOM character if present
            if (jsonStr.startsWith("\uFEFF")) jsonStr = jsonStr.substring(1);
            // The U+FEFF check comes after trim because trim removes only characters up to U+0020,
            // so a BOM survives it.
            config = new JSONObject(jsonStr);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Ensures onConfigReady is called exactly once. That happens immediately when there is no
     * local config, from the early return when the host or id is unusable, and otherwise after the
     * finally block, because every exception is caught before it.
     */
    private void fetchRemoteConfig() {
        if (config == null) { onConfigReady(); return; }
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String platformUrl = config.optString("platformUrl", "");
                    int gameId = config.optInt("gameId", 0);
                    if (platformUrl.isEmpty() || gameId <= 0) { onConfigReady(); return; }
                    if (!platformUrl.startsWith("http")) platformUrl = "https://" + platformUrl;
                    // The game id is sent as the gid query parameter on a fixed path under the
                    // platform host.
                    String configUrl = platformUrl + "/Ts_pingtai/app_pkg/app_config.asp?action=cfg&gid=" + gameId;
                    conn = (HttpURLConnection) new URL(configUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    // Non-200 responses, and timeouts over 5 s on connect or read, all keep the
                    // local config.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder(); String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        String jsonStr = sb.toString().trim();
                        if (jsonStr.startsWith("{")) {
                            JSONObject jsonResp = new JSONObject(jsonStr);
                            // The remote object replaces config entirely only if it has no "error"
                            // or "code" key and does have "gameId". Otherwise local keys such as
                            // ssoUrl stay in effect.
                            if (!jsonResp.has("error") && !jsonResp.has("code") && jsonResp.has("gameId")) {
                                config = jsonResp;
                            }
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
                finally { if (conn != null) conn.disconnect(); }
                onConfigReady();
            }
        }).start();
    }

    /**
     * The work is posted to the main looper because this may be called from the fetch thread, and
     * views may only be touched on the UI thread.
     */
    private void onConfigReady() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (config != null) {
                    try {
                        // The theme is applied again here because a remote config may carry a
                        // different themeColor from the local one.
                        String themeColor = config.optString("themeColor", "#1a1a2e");
                        getWindow().getDecorView().setBackgroundColor(Color.parseColor(themeColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                loadingText.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadGame();
            }
        });
    }

    /**
     * Configures the WebView once with JavaScript and DOM storage on and zoom off. Its clients
     * connect page events back to the splash and the progress bar.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideSplash();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown with the current value while loading and hidden at 100.
                if (newProgress == 100) progressBar.setVisibility(View.GONE);
                else { progressBar.setVisibility(View.VISIBLE); progressBar.setProgress(newProgress); }
            }
        });
    }

    /**
     * The URL is picked in order: a non-empty ssoUrl, then gameUrl. If both are empty, nothing
     * loads and the visible WebView stays blank.
     */
    private void loadGame() {
        if (config != null) {
            try {
                String pageUrl = config.optString("ssoUrl", "");
                if (pageUrl.isEmpty()) pageUrl = config.optString("gameUrl", "");
                if (!pageUrl.isEmpty()) webView.loadUrl(pageUrl);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Back moves through the WebView history first and closes the activity only when there is no
     * earlier page.
     */
    public void onBackPressed() { if (webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
    /**
     * The WebView is destroyed before super.onDestroy so its resources are released while the
     * activity is still being torn down.
     */
    protected void onDestroy() { if (webView != null) webView.destroy(); super.onDestroy(); }
}
