/*
 * The two constructors build two unrelated dialogs, one for login and one for posting. The login
 * dialog lets the page navigate until it is sent to a URL starting with CALLBACK_SCHEME. It then
 * passes that whole URL to the listener's onComplete and closes; a page load error goes to onError
 * and also closes the dialog. The post dialog only shows the message, and pressing Post calls
 * TwitterApp.uploadImage and closes.
 */
package com.evtetec.twitter;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Login: a WebView on the authorize page that hands the "wheres://" callback URL to the listener.
 * Post: the message with a Post button that uploads the screenshot and tweets through TwitterApp.
 * Views are built in code.
 */
public class TwitterDialog extends Dialog {
	/** The scheme of the callback URL that TwitterApp passes to retrieveRequestToken. */
	static final String CALLBACK_SCHEME = "wheres://";

	public TwitterDialog(TwitterApp app, Context context, String url,
			final TwitterApp.TwDialogListener listener) {
		super(context);
		// Must come before any content is set, which is why setContentView is the constructor's
		// last step.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_SCHEME)) {
					// The page has redirected back to the app: the URL carries the verifier.
					listener.onComplete(url);
					dismiss();
					// Returning true stops the WebView from trying to load the custom scheme
					// itself.
					return true;
				}
				// Every other URL, including the page's own redirects during login, loads in the
				// WebView.
				return false;
			}

			// This deprecated form is called only for errors of the main page, so a failed image
			// or script does not end the login.
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				listener.onError(description);
				dismiss();
			}
		});
		webView.loadUrl(url);

		setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** url and listener are unused: posting goes through app, which already holds the message. */
	public TwitterDialog(final TwitterApp app, Context context, String title, String message, String url,
			TwitterApp.TwDialogListener listener) {
		super(context);
		// The title comes from the caller; the message is shown as plain text above the Post
		// button.
		setTitle(title);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);

		Button post = new Button(context);
		post.setText("Post");
		// The dialog closes as soon as uploadImage returns.
		post.setOnClickListener(v -> {
			app.uploadImage();
			dismiss();
		});
		layout.addView(post);

		setContentView(layout);
	}
}
