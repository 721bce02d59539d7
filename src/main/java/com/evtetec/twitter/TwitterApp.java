/*
 * Handles Twitter sign-in, status posting and TwitPic image upload for an Android screen. Signpost
 * performs the OAuth request-token and access-token exchange, while a twitter4j client given the
 * same token by configureToken makes the API calls; the token is kept through mSession and read
 * back from it in the constructor. Network work runs on new threads that report back through
 * mHandler, where msg.what marks success or failure and msg.arg1 picks the next step: the login or
 * post dialog, the upload, or mListener. Call setListener, and setMessageToPost for posts, before
 * starting any step.
 */
package com.evtetec.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterApp {	
	private Twitter mTwitter;
	private TwitterSession mSession;
	private AccessToken mAccessToken;
	private CommonsHttpOAuthConsumer mHttpOauthConsumer;
	private OAuthProvider mHttpOauthprovider;
	private String mConsumerKey;
	private String mSecretKey;
	private String mTwitPicSecretKey;
	private ProgressDialog mProgressDlg;
	private TwDialogListener mListener;
	private String messageToPost = "";
	private Context context;

	private static final String TAG = "TwitterApp";
	
	/**
	 * These three codes serve both as msg.what and as msg.arg1; as msg.what, LOGIN means the step
	 * failed.
	 */
	private static final int POST = 0;
	private static final int LOGIN = 1;
	private static final int UPLOAD = 2;
	
	public interface TwDialogListener {	
		public void onComplete(String value);		
		public void onError(String value);
	}
	
	/**
	 * If mSession returns a stored token, configureToken signs both clients with it at once;
	 * otherwise authorize must run first.
	 */
	public TwitterApp(Context context, String consumerKey, String secretKey, String twitpicSecretKey) {	
		this.context = context;
		mTwitter = new TwitterFactory().getInstance();
		mSession = new TwitterSession(context);
		mProgressDlg = new ProgressDialog(context);
		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mConsumerKey = consumerKey;
		mSecretKey = secretKey;
		mTwitPicSecretKey = twitpicSecretKey;

		mHttpOauthConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
		mHttpOauthprovider = new CommonsHttpOAuthProvider(
				"https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token",
				"https://api.twitter.com/oauth/authorize");
		
		mAccessToken = mSession.getAccessToken();
				
		configureToken();
	}
	
	public void setMessageToPost(String messageToPost){
		this.messageToPost = messageToPost;
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}
	
    private void configureToken() {
    	if (mAccessToken != null) {
    		// Both the twitter4j client and the signpost consumer get the same token, so requests
    		// from either are signed for this user. A client takes its consumer key only once, so
    		// each token gets a new one.
    		mTwitter = new TwitterFactory().getInstance();
    		mTwitter.setOAuthConsumer(mConsumerKey, mSecretKey);
    		mTwitter.setOAuthAccessToken(mAccessToken);
    		
    		mHttpOauthConsumer.setTokenWithSecret(mAccessToken.getToken(),
					mAccessToken.getTokenSecret());
    	} else {
    		Log.i("", "NO ACCESS TOKEN!!!!");
    	}
	}	
    	
	public boolean hasAccessToken() {
		return mAccessToken != null;
	}
	
	
	/**
	 * Clears the stored token and the in-memory one; mTwitter keeps its old token until
	 * configureToken runs again.
	 */
	public void resetAccessToken() {
		if (mAccessToken != null) {
			mSession.resetAccessToken();		
			
			mAccessToken = null;
		}
	}
    
	public String getUsername() {
		return mSession.getUsername();	
	}

	/**
	 * Updating twitter status
	 * 
	 * @throws Exception
	 */
	public void updateStatus(String status) throws Exception {
		try {
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			throw e;
		}
	}	
	
	/**
	 * The thread only posts UPLOAD/UPLOAD, so the handler closes the dialog and calls twitPic,
	 * which uploads on its own thread.
	 */
	public void uploadImage() {
			mProgressDlg.setMessage("One moment please...");
			mProgressDlg.show();

			new Thread() {
				@Override
				public void run() {
					mHandler.sendMessage(mHandler.obtainMessage(UPLOAD, UPLOAD, 0, null));
				}
			}.start();
		
	}
	
	/**
	 * Needs mAccessToken to be set. It reads screenshot.jpg from the external storage root and,
	 * once TwitPic returns the image URL, tweets messageToPost followed by that URL.
	 */
	public void twitPic() {
		new Thread() {
			@Override
			public void run() {
				Configuration conf = new ConfigurationBuilder()
						.setMediaProviderAPIKey(mTwitPicSecretKey)
						.setOAuthConsumerKey(mConsumerKey)
						.setOAuthConsumerSecret(mSecretKey)
						.setOAuthAccessToken(mAccessToken.getToken())
						.setOAuthAccessTokenSecret(mAccessToken.getTokenSecret())
						.build();

				ImageUpload imageUpload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
				String path = Environment.getExternalStorageDirectory().getPath();
				File file = new File(path+ "/screenshot.jpg");
				
				try {
					String url = imageUpload.upload(file, messageToPost);
				
					Log.i("", "twitPic url: " + url);
					
					try {
						updateStatus(messageToPost + " \n " + url);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				catch (TwitterException e) {
					e.printStackTrace();
					mProgressDlg.dismiss();
				}
			}
		}.start();
	}	

	/**
	 * On success the handler receives what POST with arg1 LOGIN and opens the login dialog on
	 * authUrl; on failure what stays LOGIN and mListener.onError reports the request-token error.
	 */
	public void authorize() {
		mProgressDlg.setMessage("One moment please...");
		mProgressDlg.show();

		new Thread() {
			@Override
			public void run() {
				String authUrl = "";
				int what = LOGIN;
						
				try {
					authUrl = mHttpOauthprovider.retrieveRequestToken(
						mHttpOauthConsumer,"wheres://disney");
					
					what = POST;
					Log.d(TAG, "Request token url " + authUrl); 
				} catch (Exception e) {
					Log.d(TAG, "Failed to get request token");
					e.printStackTrace();
				}
				
				mHandler.sendMessage(mHandler.obtainMessage(what, LOGIN, 0, authUrl));
			}
		}.start();
	}
	
	/**
	 * Posts what UPLOAD with arg1 POST, so the handler opens the post dialog showing
	 * messageToPost.
	 */
	public void sendTweet(){
		new Thread() {
			@Override
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(UPLOAD, POST, 0, null));
			}
		}.start();
		
	}
	
	/**
	 * Takes the callback URL from a dialog, extracts the oauth_verifier on the calling thread,
	 * then exchanges it for an access token on a new thread.
	 */
	public void processToken(String callbackUrl) {
		mProgressDlg.setMessage("One moment please...");
		mProgressDlg.show();

		final String verifier = getVerifier(callbackUrl);
				
		new Thread() {
			@Override
			public void run() {
				// Defaults to the failure code LOGIN and switches to POST once the token is
				// stored.
				int what = LOGIN;
				
				try {
					mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer, verifier);	
					
					// After retrieveAccessToken the signpost consumer holds the access token, so
					// it is copied into a twitter4j AccessToken.
					mAccessToken = new AccessToken(mHttpOauthConsumer.getToken(), mHttpOauthConsumer.getTokenSecret());
					
					configureToken();
					
					// verifyCredentials checks the new token against the API and returns the user
					// whose name is stored with the token.
					User user = mTwitter.verifyCredentials();
					
					mSession.storeAccessToken(mAccessToken, user.getName());
					what = POST;
		        	                    	        	
				} catch  (Exception e) {
					Log.d(TAG, "Error getting access token");
					
					e.printStackTrace();									
					// On failure the in-memory token is dropped, so hasAccessToken reports false.
					mAccessToken = null;
				}
				mProgressDlg.dismiss();
				// handleMessage tells mListener on the UI thread: onError on failure, else
				// onComplete. mListener must be set beforehand.
				mHandler.sendMessage(mHandler.obtainMessage(what, 3, 0, null));
			}
		}.start();
	}
	
	/**
	 * Example: a callback whose query is oauth_token=T&oauth_verifier=V splits into two pairs; the
	 * second key matches and V is returned. With no query, or a pair lacking '=', the caught
	 * exception returns whatever was found so far, usually an empty string.
	 */
	private String getVerifier(String callbackUrl) {
		String verifier = "";
		
		try {							
			// java.net.URL rejects unknown schemes, so the custom callback scheme is swapped for
			// http before parsing.
			callbackUrl = callbackUrl.replace("wheres", "http");
			
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			
			String array[] = query.split("&");
					
			for (String parameter : array) {				
				String v[] = parameter.split("=");
							
				if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return verifier;
	}
		
	
	/**
	 * The dialog's completion value is treated as the callback URL and passed to processToken.
	 */
	private void showLoginDialog(String url) {
		final TwDialogListener listener = new TwDialogListener() {			
			public void onComplete(String value) {
				processToken(value);
			}			
			public void onError(String value) {
				mListener.onError("Failed opening authorization page");
			}
		};
		
		new TwitterDialog(this, context, url, listener).show();
	}
	
	/**
	 * Completes the same way as the login dialog, so a post dialog also finishes through
	 * processToken.
	 */
	private void showPostDialog(String title, String message, String url){
		final TwDialogListener listener = new TwDialogListener() {			
			public void onComplete(String value) {
				processToken(value);
			}			
			public void onError(String value) {
				mListener.onError("Failed opening authorization page");
			}
		};
		
		new TwitterDialog(this, context, title, message, url, listener).show();
	}
		
	/**
	 * As a field initializer, this Handler binds to the Looper of the thread that constructs
	 * TwitterApp, so that thread must have one, normally the UI thread.
	 */
	private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		// Every message closes the progress dialog first, whatever step follows.
    		mProgressDlg.dismiss();
    		  		    		
    		if (msg.what == LOGIN) {
    			// the token request failed
    			if (msg.arg1 == LOGIN) {
    				mListener.onError("Error getting request token");
    			} else {
    				mListener.onError("Error getting access token");
    			}
    		} else if (msg.arg1 == LOGIN) {
    			showLoginDialog((String) msg.obj);
    		} else if (msg.arg1 == POST) {
    			showPostDialog("TITLE", messageToPost, "");
    		} else if (msg.arg1 == UPLOAD) {
    			twitPic();
    		} else {
    			mListener.onComplete("");
    		}
         }
    };
}
