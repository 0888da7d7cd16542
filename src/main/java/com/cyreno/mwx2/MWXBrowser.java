/*
 * A full-screen in-app browser Activity with back, forward, refresh and close buttons. The static
 * open method starts it with the destination URL in an intent extra, and a static flag blocks a
 * second launch until onDestroy clears it. onCreate builds the whole layout in code through
 * getContentView, then init wires the WebView clients and button handlers and loads the URL. That
 * order matters because init uses the view fields that getContentView assigns. Deep links that
 * some installed app can handle are passed to that app, and the browser closes.
 */
package com.cyreno.mwx2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.WebViewUtil;

public class MWXBrowser extends Activity
{
	/**
	 * The intent extra key that open writes and init reads back to find the URL to load.
	 */
	private static final String DESTINATION_URL_KEY = "MNECTAR_DESTINATION_URL_KEY";
	/**
	 * Set by open and cleared in onDestroy; while it is true, further calls to open start nothing.
	 */
	private static boolean alreadyPresent;

	private WebView webView;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton closeButton;
	private ProgressBar spinner;
	/**
	 * A fixed id lets the WebView's RelativeLayout rule place the WebView above the button bar.
	 */
	private static final int BUTTON_BAR_ID = 0x01;

	@SuppressWarnings("unused")
	public static void open(Context context, String destinationUrl)
	{
		if(!alreadyPresent)
		{
			alreadyPresent = true;
			Intent intent = new Intent(context, MWXBrowser.class);
			intent.putExtra(DESTINATION_URL_KEY, destinationUrl);
			// Android requires NEW_TASK when startActivity is called from a Context that is not an
			// Activity, such as an application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide the title and the status bar
		setResult(Activity.RESULT_OK);
		// Window features must be requested before content is set, so this has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_FULLSCREEN);

		// getContentView assigns webView, the buttons and spinner, and init dereferences all of
		// them, so the two calls cannot be swapped.
		super.setContentView(getContentView());
		init();
	}

	@Override protected void onPause()
	{
		super.onPause();

		// Cookie syncing stops here and restarts in onResume. The isFinishing flag tells
		// WebViewUtil whether the Activity is going away.
		CookieSyncManager.getInstance().stopSync();
		WebViewUtil.onPause(webView, isFinishing());
	}

	@Override protected void onResume()
	{
		super.onResume();

		CookieSyncManager.getInstance().startSync();
		WebViewUtil.onResume(webView);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the flag lets a later open call launch a new browser.
		alreadyPresent = false;
		if(webView != null)
		{
			webView = null;
		}
	}

	@SuppressLint("NewApi") private View getContentView()
	{
		// The layout is a vertical LinearLayout holding one RelativeLayout, with the button bar
		// pinned to the bottom, the WebView filling the space above it, and a progress spinner
		// inflated on top.
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout innerLayout = new RelativeLayout(this);
		innerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		parentLayout.addView(innerLayout);

		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setId(BUTTON_BAR_ID);
		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonBar.setLayoutParams(linearLayoutParams);
		buttonBar.setBackgroundColor(Color.DKGRAY);
		innerLayout.addView(buttonBar);

		backButton = getButton(
						super.getResources().getDrawable(
										R.drawable.ic_arrow_back_white_24dp),
						super.getResources().getDrawable(
										R.drawable.ic_arrow_back_black_24dp));
		forwardButton = getButton(
						super.getResources().getDrawable(
										R.drawable.ic_arrow_forward_white_24dp),
						super.getResources().getDrawable(
										R.drawable.ic_arrow_forward_black_24dp));
		refreshButton = getButton(
						super.getResources().getDrawable(
										R.drawable.ic_refresh_white_24dp),
						super.getResources().getDrawable(
										R.drawable.ic_refresh_black_24dp));
		closeButton = getButton(
						super.getResources()
										.getDrawable(R.drawable.ic_close_white_24dp),
						super.getResources()
										.getDrawable(R.drawable.ic_close_black_24dp));

		backButton.setContentDescription("Back");
		forwardButton.setContentDescription("Forward");
		refreshButton.setContentDescription("Refresh");
		closeButton.setContentDescription("Close");

		buttonBar.addView(backButton);
		buttonBar.addView(forwardButton);
		buttonBar.addView(refreshButton);
		buttonBar.addView(closeButton);

		webView = new WebView(this);
		RelativeLayout.LayoutParams webViewRp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewRp.addRule(RelativeLayout.ABOVE, buttonBar.getId());
		webView.setLayoutParams(webViewRp);
		innerLayout.addView(webView);

		// With attachToRoot set to true, inflate returns innerLayout rather than the progress bar,
		// so findViewById is needed to reach it.
		spinner = (ProgressBar) getLayoutInflater().inflate(
						R.layout.layout_mnectar_progress_bar, innerLayout, true)
						.findViewById(R.id.progressBar);
		spinner.setVisibility(View.VISIBLE);

		return parentLayout;
	}

	private void init()
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient()
		{
			// Returning true reports the lost renderer as handled, so the app process keeps
			// running. The browser finishes only when the lost renderer belonged to its own
			// WebView.
			@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
			{
				try
				{
					if(view == webView)
					{
						finish();
					}
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}

				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning false lets the WebView load the URL itself.
				if(url == null)
				{
					return false;
				}
				boolean result = false;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Only a deep link that an installed app can handle leaves the WebView. That app
				// is started, the browser finishes, and true stops the WebView's own load. Every
				// other URL returns false and loads in place.
				if(IntentUtil.isDeepLinkUrl(url)
								&& IntentUtil.isIntentPresent(MWXBrowser.this, intent))
				{
					MWXBrowser.this.startActivity(intent);
					finish();
					result = true;
				}

				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Forward is turned off while a page loads and is set again from the history in
				// onPageFinished.
				forwardButton.setEnabled(false);
				forwardButton.setClickable(false);
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				backButton.setEnabled(view.canGoBack());
				backButton.setClickable(view.canGoBack());
				forwardButton.setEnabled(view.canGoForward());
				forwardButton.setClickable(view.canGoForward());
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl)
			{
			}
		});

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				MWXBrowser.this.setTitle("Loading...");
				// The Activity progress scale runs from 0 to 10000, so the WebView's 0 to 100
				// value is multiplied by 100; for example, 50 becomes 5000.
				MWXBrowser.this.setProgress(newProgress * 100);

				// At 100 percent the spinner is hidden and the title changes from the loading text
				// to the current URL.
				if(newProgress == 100)
				{
					spinner.setVisibility(View.INVISIBLE);
					MWXBrowser.this.setTitle(view.getUrl());
				}
			}
		});

		backButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if(webView.canGoBack())
				{
					webView.goBack();
				}
			}
		});

		forwardButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if(webView.canGoForward())
				{
					webView.goForward();
				}
			}
		});

		refreshButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				webView.reload();
			}
		});

		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});

		// The instance must exist before onResume calls getInstance. init runs inside onCreate,
		// which comes before onResume.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		Intent intent = this.getIntent();
		// Loads the URL that open placed in the intent.
		webView.loadUrl(intent.getStringExtra(DESTINATION_URL_KEY));
	}

	/**
	 * Create back/forward/refresh/close buttons
	 */
	private ImageButton getButton(Drawable enabledIcon, Drawable pressedIcon)
	{
		ImageButton button = new ImageButton(this);
		// Each button gets weight 1.0, so the four buttons share the bar's width equally.
		LinearLayout.LayoutParams lpBut = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1.0f);
		lpBut.gravity = Gravity.CENTER_VERTICAL;
		button.setLayoutParams(lpBut);

		// A StateListDrawable shows the first entry whose states match. An enabled button shows
		// enabledIcon, and a disabled button that is not pressed matches the second entry and
		// shows pressedIcon.
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]
		{android.R.attr.state_enabled}, enabledIcon);
		stateListDrawable.addState(new int[]
		{-android.R.attr.state_pressed}, pressedIcon);

		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(stateListDrawable);
		return button;
	}

}
