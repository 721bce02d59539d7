package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evtetec.twitter.TwitterDialog;
import com.evtetec.twitter.standin.TwitterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	TwitterStandIn standIn;

	@After
	public void stopStandIn() {
		if (standIn != null) {
			standIn.stop();
		}
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for " + what);
	}

	/** Waits for a TwitterDialog to show and returns it. */
	static Dialog twitterDialog() throws InterruptedException {
		// isShowing is checked too, because a closed login dialog can still be the latest one.
		waitFor("a Twitter dialog", () -> ShadowDialog.getLatestDialog() instanceof TwitterDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A depth-first search in child order, starting with the view itself. Returns the first match,
	 * or null if there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Asks for the page as a browser would, without following the redirect: its Location. */
	static String redirect(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		// The page must answer with a redirect. Its Location header is the callback URL the
		// WebView would have been sent to.
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	/**
	 * Writes 1234 zero bytes and returns that size, so the upload record reads "(1234 bytes)".
	 */
	static int screenshot() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "screenshot.jpg");
		// The external storage folder may not exist yet, so it is created first.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1234]);
		}
		return 1234;
	}

	/** Shares with no token: the login dialog opens the authorize page; the callback logs in. */
	static Dialog logIn(WMWActivityFree activity, String message) throws Exception {
		activity.shareOnTwitter(message);
		Dialog login = twitterDialog();
		WebView webView = find(login.getWindow().getDecorView(), WebView.class);
		assertNotNull(webView);
		String authorize = shadowOf(webView).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		String callback = redirect(authorize);
		assertTrue(callback, callback.startsWith("wheres://disney?"));
		// Returning true means the client handled the callback itself, which completes the login.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		assertFalse(login.isShowing());
		Dialog post = twitterDialog();
		// The post dialog that follows the login has no WebView.
		assertNull(find(post.getWindow().getDecorView(), WebView.class));
		return post;
	}

	static void post(Dialog dialog, String message) {
		View content = dialog.findViewById(android.R.id.content);
		// The first TextView in the content must show the message as given.
		assertEquals(message, find(content, TextView.class).getText().toString());
		Button button = find(content, Button.class);
		assertEquals("Post", button.getText().toString());
		assertTrue(button.performClick());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void firstShareLogsInUploadsAndTweets() throws Exception {
		standIn = TwitterStandIn.start("stubs/twitter/keystore.p12");
		WMWActivityFree activity = Host.start();
		int size = screenshot();
		assertFalse(activity.mTwitter.hasAccessToken());

		Dialog dialog = logIn(activity, "Level 7 cleared!");
		assertTrue(activity.mTwitter.hasAccessToken());
		assertEquals(TwitterStandIn.NAME, activity.mTwitter.getUsername());
		// The token is kept in the "twitter_session" preferences, which is what lets it outlive
		// the activity.
		assertEquals(standIn.lastAccessToken, activity.getSharedPreferences("twitter_session", 0).getString("access_token", null));

		post(dialog, "Level 7 cleared!");
		waitFor("the tweet", () -> standIn.received.size() == 2);
		assertEquals("upload: Level 7 cleared! (" + size + " bytes)", standIn.received.get(0));
		// The tweet is the message, then " \n ", then a twitpic link.
		assertTrue(standIn.received.get(1), standIn.received.get(1).matches("tweet: Level 7 cleared! \n https://twitpic\\.com/\\w+"));
	}

	@Test
	public void tokenOutlivesTheActivityUntilReset() throws Exception {
		standIn = TwitterStandIn.start("stubs/twitter/keystore.p12");
		screenshot();
		post(logIn(Host.start(), "first"), "first");
		waitFor("the first tweet", () -> standIn.received.size() == 2);

		// A new activity reads the saved token, so no login dialog is shown.
		WMWActivityFree again = Host.start();
		assertTrue(again.mTwitter.hasAccessToken());
		assertEquals(TwitterStandIn.NAME, again.mTwitter.getUsername());
		again.shareOnTwitter("second");
		Dialog dialog = twitterDialog();
		assertNull(find(dialog.getWindow().getDecorView(), WebView.class));
		post(dialog, "second");
		// Each share adds two records, the upload and then the tweet, so four means the second
		// tweet has arrived.
		waitFor("the second tweet", () -> standIn.received.size() == 4);
		assertTrue(standIn.received.get(3), standIn.received.get(3).startsWith("tweet: second \n https://twitpic.com/"));

		again.mTwitter.resetAccessToken();
		assertFalse(again.mTwitter.hasAccessToken());
		// After a reset, the username is the empty string, not null.
		assertEquals("", again.mTwitter.getUsername());
		again.shareOnTwitter("third");
		Dialog login = twitterDialog();
		WebView webView = find(login.getWindow().getDecorView(), WebView.class);
		assertNotNull(webView);

		// Only the "wheres://" callback ends the login: any other page loads on in the dialog.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.twitter.com/login"));
		assertTrue(login.isShowing());
		assertFalse(again.mTwitter.hasAccessToken());

		// A callback without a verifier fails the login, and the player is told
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "wheres://disney"));
		waitFor("the error", () -> "Error getting access token".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.mTwitter.hasAccessToken());

		// The same client logs in again and keeps its new token
		post(logIn(again, "fourth"), "fourth");
		assertEquals(standIn.lastAccessToken, again.getSharedPreferences("twitter_session", 0).getString("access_token", null));
		waitFor("the fourth tweet", () -> standIn.received.size() == 6);
	}

	@Test
	public void noServerTellsThePlayer() throws Exception {
		WMWActivityFree activity = Host.start();
		activity.shareOnTwitter("Level 7 cleared!");
		waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error getting request token", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.mTwitter.hasAccessToken());
	}
}
