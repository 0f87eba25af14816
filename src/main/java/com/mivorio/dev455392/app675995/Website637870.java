package com.mivorio.dev455392.app675995;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Hosted content in the app
 */
public class Website637870 extends MivorioActivity {
	// Permissions
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	// Navigation and ad state
	private static MivorioActivity.ParentReachability navHelper = new MivorioActivity.ParentReachability();
	/**
	 * -1 means the content level has not been fetched yet.
	 */
	int contentLevel = -1;

	// Layout elements
	WebView webView;
	MenuItem refreshItem;

	// Miscellaneous state
	private int pendingCode = -1;
	private boolean externalLinks = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set together when a prompt is pending and cleared together once it is answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Use reflection to invoke a WebView method that isn't available on all
	 * versions.
	 * <p/>
	 * If the method doesn't exist, or access is not allowed, the method will
	 * be silently skipped.
	 *
	 * @param methodName the name of the method to invoke on the WebView
	 */
	private void invokeWebViewMethod(String methodName) {
		// Calls made before onCreate has found the WebView are skipped.
		if (webView != null) {
			try {
				// Only public methods with no arguments are looked up, and a missing one is
				// skipped, so the same call works on every API level.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignored, method not in WebView
			} catch (IllegalAccessException e) {
				// Ignored, no access to method in WebView
			} catch (InvocationTargetException e) {
				// Ignored, exception thrown by method in WebView
			}
		}
	}

	/**
	 * Start the refresh icon animation if it is available.
	 */
	protected final void startRefreshAnimation() {
		// Page loads can begin before the menu is inflated, when refreshItem is still null.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Get title of the activity to use as a screen name in analytics.
	 *
	 * @return activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website637870_activity_title);
	}

	/**
	 * Get type of the activity to use in analytics events.
	 *
	 * @return activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	/**
	 * Should this activity apply custom system window colors.
	 *
	 * @return true to enable custom colors, false to use default colors
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Obtain the list of parent activity class names for this activity.
	 *
	 * @return array of parent classes
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Check if this is a detail activity that supports the dual pane masterdetail layout.
	 *
	 * @return detail activity status
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Return whether or not the parent activity is reachable.
	 *
	 * @return parent reachability status
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/**
	 * Should this activity install the toolbar or use a traditional action bar.
	 *
	 * @return true to install the toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handle the user pressing the back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Create the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the base class create
		super.onCreate(savedInstanceState);

		// Fetch the build content level
		if (contentLevel == -1) {
			// -1 marks the level as not fetched yet, so it is loaded once per instance.
			contentLevel = AppInfoHelper.getContentLevel(this);
		}

		// Load the activity title
		setToolbarTitle(R.string.Website637870_activity_title);

		// Set up the cookie manager
		CookieSyncManager.createInstance(this);

		// Get the webView and set the chrome client
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// Enable geolocation
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Load settings for the client
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable databases for offline sites
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// These settings exist only from API 21. That level also started blocking mixed
			// content and third-party cookies by default, and these calls allow them again.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);

		// Enable plugins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

		// Set if zoom controls are enabled
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		// Set if zooming out to overview mode is enabled
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

		// Set if the wide viewport is used
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Enable downloads
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					// If no app handles this exact type, the URL is opened without a type as a
					// fallback.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});


		// Handle navigation from left menu, if available
		String targetPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			targetPage = intent.getStringExtra("com.mivorio.dev455392.app675995.NAVIGATION_PAGE");
		}

		// Load the HTML page, default to embedded URL
		if (targetPage != null && !targetPage.equals("")) {
			String url = "file:///android_asset/" + "Website637870" + targetPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Saved history is restored only when no navigation page was passed, so a menu
			// navigation always takes priority over the restored back stack.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website637870_webview_content));
		}

		// Load the banner ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	/**
	 * Invoked when the standard options menu is created.
	 *
	 * @param menu the options menu
	 * @return to display the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed could not start the animation; pageLoading
		// carries that state so the animation starts here.
		if (pageLoading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle delayed ad loading.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Load the banner ad after delayed configuration is ready
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	/**
	 * Destroys the activity.
	 */
	@Override
	protected void onDestroy() {
		// Destroy the activity
		super.onDestroy();
	}

	/**
	 * Handle the back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the Back key
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back first steps through the WebView history. The activity handles it only when
			// there is no page to return to.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Invoked when an options menu item is clicked.
	 *
	 * @param item the selected menu item
	 * @return true to indicate the click was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) return super.onOptionsItemSelected(item);
		if (webView != null) webView.reload();
		return true;
	}

	/**
	 * Pauses the activity.
	 */
	@Override
	protected void onPause() {
		// Suspend the activity
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Results from the user response to permission requests.
	 *
	 * @param requestCode  request code for permission grant, 1 for location based services
	 * @param permissions  permissions being requested
	 * @param grantResults results of the user response to the permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handle location permission request
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Check if permissions granted
			boolean permissionsGranted = true;
			// An empty result array means the request was interrupted, and it counts as a denial
			// just like any single refused permission.
			if (grantResults.length > 0) {
				for (int result: grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
						break;
					}
				}
			} else {
				permissionsGranted = false;
			}

			// Respond to the permission request and clear pending state
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			// Clearing both fields means a later result with code 1 and no pending request goes to
			// the base class.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}

		// Handle unknown requests
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Resumes the activity.
	 */
	@Override
	protected void onResume() {
		// Resume the activity
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Save the page state for saving and resuming.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saves the WebView back and forward list that onCreate restores when no navigation
		// page is given.
		webView.saveState(outState);
	}

	/**
	 * Starts the activity.
	 */
	@Override
	protected void onStart() {
		// Start the activity
		super.onStart();
	}

	/**
	 * Stops the activity.
	 */
	@Override
	protected void onStop() {
		// Stop the activity
		super.onStop();
	}

	/**
	 * Set the layout for the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Handles chrome client interactions with the WebView.
	 */
	private final class ChromeClient extends WebChromeClient {

		/* Grow the quota for local storage */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/* Handle geolocation permission requests */
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Check if support for geolocation is enabled
			if (!geolocationEnabled) {
				// With geolocation support off, every site request is refused without asking the
				// user.
				callback.invoke(origin, false, false);
				return;
			}

			// Check if permission already granted to the app
			if (ContextCompat.checkSelfPermission(Website637870.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website637870.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// Permission already granted by the user, allow geolocation without prompting for access by site
				callback.invoke(origin, true, false);
				// The site is allowed straight away only when both fine and coarse location are
				// already granted; one alone still leads to a request.
				return;
			}

			// Store a pending callback until user responds to permission request dialog with result
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Check if user should be shown a dialog describing in more detail the rationale for the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website637870.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website637870.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show a dialog explaining the permission request, and then perform the request depending on response
				final String rationale = getString(R.string.location_permission_request);
				// One listener serves both dialog buttons and tells them apart by which.
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 must match the check in
								// onRequestPermissionsResult, or the stored callback is never
								// answered.
								ActivityCompat.requestPermissions(Website637870.this, locationPermissions, 1);
								break;
							default:
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
				new android.support.v7.app.AlertDialog.Builder(Website637870.this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			} else {
				// Request location permissions, handle results in onRequestPermissionsResult
				ActivityCompat.requestPermissions(Website637870.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * Handles URL associations where specific types of URLs can be handled as Android intents.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		String lastUrl = "";

		/* Launch an intent, the goal is to make them all behave the same */
		private boolean launchUri(Uri uri, String scheme) {
			// The handed-off URI is recorded so that a following about:blank load can repeat it.
			lastUrl = uri.toString();
			boolean launched = false;
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				launched = true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return launched;
		}

		/* Handle an URL where intents might be useful */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Hand off URIs that should open outside the WebView
			if (UriUtils.shouldOpenExternally(uri)) {
				if (!IntentHelper.openExternal(Website637870.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				openIntent(Intent.ACTION_DIAL, UriHelper.encode(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// When external links are on, sms and smsto skip this branch and go through the
			// external-link handling below.
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriHelper.encode(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriHelper.encode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriHelper.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriHelper.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriHelper.encode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// If external link, can try and reformat after failing the original
			if (externalLinks) {
				Uri httpUri = null;
				String httpUrl = null;
				try {
					// Let the WebView load URIs it can handle itself
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					// Check if can map to HTTP and try to open
					httpUri = UriHelper.toHttpUri(uri);
					httpUrl = httpUri.toString();
					try {
						// Try to send off view
						IntentHelper.openUrl(view.getContext(), httpUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = httpUrl;
					return true;
				} catch (Exception ex) {
					// Handle special errors, otherwise fall through to generic failure
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else if (httpUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
						lastUrl = httpUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			}

			// Let the WebView load its internal asset location
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// If about blank, load the pre-failure URL
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean wasSpecial = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					wasSpecial = ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)
					);
				}

				if (wasSpecial) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// Remember the last URL
			lastUrl = url;
			// Returning false lets the WebView load the URL itself.
			return false;
		}

		/* Open an intent */
		private boolean openIntent(String action, Uri uri, int errorId) {
			// The handed-off URI is recorded so that a following about:blank load can repeat it.
			lastUrl = uri.toString();
			boolean launched = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				launched = true;
			} catch (Exception ex) {
				// An error id of 0 means a failed launch is silent.
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
			}
			return launched;
		}

		/* A resource is loading */
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		/* Page finished loading */
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Check if the load is finished
			pageLoading = false;

			// Stop the refresh icon animation
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Sync the cookie manager to save the cookie state
			CookieSyncManager.getInstance().sync();
		}

		/* Page started loading */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Start the refresh icon animation
			pageLoading = true;
			startRefreshAnimation();
		}

		/* Content loading received an error */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/* Handle an external resource request we might want to intercept */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/* Handle an endpoint where we might want to hand off to another app */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload is used from API 24. Older versions call the String overload, and both
			// end in handleUrl.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/* Handle an endpoint where we might want to hand off to another app */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Handle empty URLs
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			// Hand off to more advanced handler
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}
}
