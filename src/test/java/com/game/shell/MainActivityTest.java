/*
 * Runs the real MainActivity under Robolectric and checks its start-up jobs: full-screen splash,
 * local orientation and theme, a config fetched from a platform on localhost:18080, splash and
 * progress handling, back navigation and teardown. Each test starts the activity through
 * StartApp.startUntilReady, which returns once the splash text has hidden, and then reads the
 * views found by type in the root layout. A test that wants a platform calls platformAnswers,
 * which starts one in-process server per test that records each request in asked, and stopPlatform
 * shuts it down afterwards. A test that never calls it relies on nothing listening on port 18080,
 * so the activity falls back to its local config.
 */
package com.game.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs through the real MainActivity; config.json's platform is at localhost:18080. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity loads when it keeps its local config, so comparing getLastLoadedUrl to
     * it shows that no platform config was taken.
     */
    private static final String LOCAL_GAME = "https://example.com/games/1/";
    /**
     * The expected window background when no usable platform theme arrives; an unparsable
     * themeColor such as "bad" also leaves this colour.
     */
    private static final int LOCAL_THEME = Color.parseColor("#1a1a2e");

    private HttpServer platform;
    /**
     * The handler reads status and answer on every request, so a second platformAnswers call in
     * the same test changes the reply without restarting the server.
     */
    private int status;
    private String answer;
    /**
     * Written by the server's handler with the path and query of the latest request.
     */
    private String asked;
    /**
     * Read only when the server is created, so it must be set before the first platformAnswers
     * call of a test.
     */
    private boolean cleartext;
    private ActivityController<MainActivity> controller;

    @After public void stopPlatform() {
        // Stopping with no delay frees port 18080 at once; a server still bound there would make
        // the next test's create call fail to bind.
        if (platform != null) platform.stop(0);
    }

    /** From now on the platform answers every request with this status and body (over HTTPS unless cleartext). */
    private void platformAnswers(int status, String answer) throws Exception {
        this.status = status;
        this.answer = answer;
        // A running server is kept, so only status and body change here, and the protocol stays
        // the one chosen at creation.
        if (platform != null) return;
        InetSocketAddress address = new InetSocketAddress("localhost", 18080);
        platform = cleartext ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        // The server's TLS setup comes from the JVM's default SSLContext.
        if (!cleartext) ((HttpsServer) platform).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        platform.createContext("/", exchange -> {
            // Holds the path plus query, for example
            // "/Ts_pingtai/app_pkg/app_config.asp?action=cfg&gid=1", which takesThePlatformsConfig
            // asserts.
            asked = exchange.getRequestURI().toString();
            byte[] body = this.answer.getBytes(StandardCharsets.UTF_8);
            // The status is sent exactly as set, so a test can reply 201 with a body that is
            // otherwise acceptable.
            exchange.sendResponseHeaders(this.status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        platform.start();
    }

    /**
     * Returns the first direct child of the root layout with this type, or null if there is none.
     */
    private <T extends View> T view(Class<T> type) {
        return StartApp.view(controller.get(), type);
    }

    private ShadowWebView startUntilReady() throws Exception {
        controller = StartApp.startUntilReady();
        // The shadow exposes the last loaded URL, the history, the clients and the destroy call
        // that the tests inspect.
        return shadowOf(view(WebView.class));
    }

    @Test public void startsFullScreenWithSplashOverHiddenGame() throws Exception {
        // A bound socket that never answers keeps the config request pending, so every assertion
        // below sees the screen right after setup, before any config outcome; closing it ends the
        // test.
        try (ServerSocket silentPlatform = new ServerSocket(18080)) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // A non-zero result of the mask means the full-screen window flag is set.
            assertNotEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
            assertEquals(View.GONE, view(ProgressBar.class).getVisibility());
            assertEquals("\u52a0\u8f7d\u4e2d...", view(TextView.class).getText().toString());
            assertEquals(View.VISIBLE, view(TextView.class).getVisibility());
            // The game's WebView stays hidden while the splash text and image show.
            assertEquals(View.GONE, view(WebView.class).getVisibility());
            assertEquals(View.VISIBLE, view(ImageView.class).getVisibility());
        }
    }

    @Test public void localConfigSetsOrientationAndTheme() throws Exception {
        startUntilReady();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals(LOCAL_THEME, StartApp.background(controller.get()));
    }

    @Test public void loadsLocalGameWhenNoPlatformListens() throws Exception {
        // No platform listens in this test, so the connection fails and the local config is used.
        ShadowWebView web = startUntilReady();
        assertEquals(View.GONE, view(TextView.class).getVisibility());
        assertEquals(View.VISIBLE, view(WebView.class).getVisibility());
        assertTrue(view(WebView.class).getSettings().getJavaScriptEnabled());
        assertTrue(view(WebView.class).getSettings().getDomStorageEnabled());
        assertEquals(LOCAL_GAME, web.getLastLoadedUrl());
    }

    @Test public void takesThePlatformsConfig() throws Exception {
        platformAnswers(200, "{\"gameId\":1,\"gameUrl\":\"http://g\",\"ssoUrl\":\"http://sso\",\"themeColor\":\"#336699\"}");
        // The platform's ssoUrl is loaded instead of its gameUrl whenever both are given.
        assertEquals("http://sso", startUntilReady().getLastLoadedUrl());
        assertEquals("/Ts_pingtai/app_pkg/app_config.asp?action=cfg&gid=1", asked);
        assertEquals(Color.parseColor("#336699"), StartApp.background(controller.get()));

        // The same server now answers without ssoUrl and with a bad colour: gameUrl is loaded and
        // the theme falls back to LOCAL_THEME.
        platformAnswers(200, "{\"gameId\":1,\"gameUrl\":\"http://g\",\"themeColor\":\"bad\"}");
        assertEquals("http://g", startUntilReady().getLastLoadedUrl());
        assertEquals(LOCAL_THEME, StartApp.background(controller.get()));
    }

    @Test public void keepsLocalConfigWhenThePlatformRefuses() throws Exception {
        // The three bodies carry an error field, a code field, or no gameId; each one makes the
        // activity keep LOCAL_GAME.
        String[] refusals = {"{\"gameId\":1,\"error\":\"x\"}", "{\"gameId\":1,\"code\":1}", "{\"gameUrl\":\"x\"}"};
        for (String refusal : refusals) {
            platformAnswers(200, refusal);
            // The body is passed as the message so a failure names the refusal that was accepted.
            assertEquals(refusal, LOCAL_GAME, startUntilReady().getLastLoadedUrl());
        }
        // A non-200 status, here 201, is also refused even though the body has a gameId.
        platformAnswers(201, "{\"gameId\":1}");
        assertEquals(LOCAL_GAME, startUntilReady().getLastLoadedUrl());
    }

    @Test public void takesNoConfigSentInCleartext() throws Exception {
        // With cleartext set the server speaks plain HTTP, and the activity ignores its otherwise
        // valid config.
        cleartext = true;
        platformAnswers(200, "{\"gameId\":1,\"gameUrl\":\"http://g\"}");
        assertEquals(LOCAL_GAME, startUntilReady().getLastLoadedUrl());
    }

    @Test public void splashHidesWhenThePageFinishesOrAfterEightSeconds() throws Exception {
        ShadowWebView web = startUntilReady();
        // Finishing the page hides the splash image at once.
        web.getWebViewClient().onPageFinished(view(WebView.class), LOCAL_GAME);
        assertEquals(View.GONE, view(ImageView.class).getVisibility());

        startUntilReady();
        // A fresh activity: after 7900 ms of main-looper time the splash still shows, and after
        // 100 ms more, 8000 ms in total, it has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals(View.VISIBLE, view(ImageView.class).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, view(ImageView.class).getVisibility());
    }

    @Test public void progressBarShowsPageProgressUntilDone() throws Exception {
        ShadowWebView web = startUntilReady();
        // A reported 40 shows the bar at 40; reaching 100 hides it again.
        web.getWebChromeClient().onProgressChanged(view(WebView.class), 40);
        assertEquals(View.VISIBLE, view(ProgressBar.class).getVisibility());
        assertEquals(40, view(ProgressBar.class).getProgress());
        web.getWebChromeClient().onProgressChanged(view(WebView.class), 100);
        assertEquals(View.GONE, view(ProgressBar.class).getVisibility());
    }

    @Test public void backGoesBackInTheGameThenCloses() throws Exception {
        ShadowWebView web = startUntilReady();
        // Two history entries let the WebView go back once, so the first back press calls goBack
        // and keeps the activity alive; after that nothing is left to go back to, and the second
        // press finishes it.
        web.pushEntryToHistory(LOCAL_GAME);
        web.pushEntryToHistory("https://example.com/games/1/level2/");
        controller.get().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void destroysTheWebViewWithTheActivity() throws Exception {
        ShadowWebView web = startUntilReady();
        // Walking the full lifecycle to destroy must reach the WebView's destroy call.
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
