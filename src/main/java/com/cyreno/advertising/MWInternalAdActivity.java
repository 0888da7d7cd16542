/*
 * Shows a full-screen ad built from bundled asset images, configured by intent extras that name
 * portrait and landscape creatives, click targets and tracking URLs. In normal mode onCreate
 * builds a tappable image with a close button, fires the impression ping, and swaps the image when
 * the orientation changes; a tap goes through clickAd, which may fire a click-tracking ping before
 * opening the click URL or the fallback URL. When the "demoad" extra is positive, a Runnable
 * posted 500 ms later builds an absolutely positioned survey instead: demoad 1 asks for gender and
 * any other positive value asks for an age range. The answer is stored in shared preferences and a
 * thank-you dialog follows. The back key, both close buttons, the dialog's Ok and setup failures
 * all end in dismiss, which finishes the activity and notifies MWAdNetController.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.RequestData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MWInternalAdActivity extends Activity
{
	private final static String TAG = "MWInternalAdActivity";
	/**
	 * Asset path of the creative used in portrait; lcreative is the landscape one, and loadAdImage
	 * picks between them by orientation.
	 */
	private String creative;
	private String lcreative;
	/**
	 * Opened by clickAd when some activity can handle it; otherwise altclickurl is opened instead,
	 * with no click-tracking ping.
	 */
	private String clickurl;
	private String altclickurl;
	private String kochavaurl;
	private String impressionUrl;
	/**
	 * Substituted into the tracking URLs; a null value suppresses both pings, since each caller
	 * checks for null before triggering.
	 */
	private String advertisingid;
	private ImageView imageButton;
	private AlertDialog.Builder builder;
	private RelativeLayout relativeLayout;
	private MWInternalCloseButton closeButton;
	/**
	 * Zero selects the normal ad, 1 the gender survey, and any other positive value the age
	 * survey.
	 */
	private int demoAd;
	/**
	 * Display size in pixels, captured in setupDemoAd and used by all of the demo layout math;
	 * both stay zero until the demo task runs.
	 */
	private int mw, mh;
	private ImageView demoBackground;
	private AbsoluteLayout absoluteLayout;
	/**
	 * One-shot guards so a second tap cannot save another answer or open a second thank-you
	 * dialog; they are never reset.
	 */
	private boolean genderPressed;
	private boolean agePressed;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing extras bundle makes getExtras() return null and throw here; the catch then
		// closes the ad.
		try // just in case something gets thrown
		{
			creative = getIntent().getExtras().getString("creative");
			lcreative = getIntent().getExtras().getString("lcreative");
			clickurl = getIntent().getExtras().getString("clickurl");
			altclickurl = getIntent().getExtras().getString("altclickurl");
			kochavaurl = getIntent().getExtras().getString("kochavaurl");
			impressionUrl = getIntent().getExtras().getString("impurl");
			advertisingid = getIntent().getExtras().getString("advertisingid");
			demoAd = getIntent().getExtras().getInt("demoad", 0);

			// override the device's advertising ID with the Amazon advertising ID value if running on an Amazon device
			if ("Amazon".equals(android.os.Build.MANUFACTURER))
			{
				advertisingid = android.provider.Settings.Secure.getString (this.getContentResolver(), "advertising_id");
			}

			// Demo mode only requests portrait and defers building its content by 500 ms; it sets
			// no content view here and fires no impression ping.
			if (demoAd > 0)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				handler = new Handler();
				handler.postDelayed(setupDemoAdTask, 500);
				return;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);

			relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(params);
			relativeLayout.setBackgroundColor(Color.WHITE);

			imageButton = new ImageView(this);
			imageButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			imageButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickAd();
				}
			});

			// The image goes in before the close button, so the button draws on top of it.
			relativeLayout.addView(imageButton);

			closeButton = new MWInternalCloseButton(this);
			closeButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					dismiss();
				}
			});

			// FILL_PARENT is -1, and as an index in addView(View, int) it appends the view at the
			// end; the button's size and top-right placement come from its own constructor.
			relativeLayout.addView(closeButton, RelativeLayout.LayoutParams.FILL_PARENT);

			// The first image matches the current orientation; later rotations are handled in
			// onConfigurationChanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				loadAdImage(creative);
			}
			else
			{
				loadAdImage(lcreative);
			}

			// A blank or missing impression URL, or a null advertising ID, means no impression
			// ping is sent.
			if (impressionUrl != null && impressionUrl.trim().length() > 0 && advertisingid != null)
			{
				triggerImpressionLink(advertisingid, impressionUrl);
			}

			setContentView(relativeLayout);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reloads into the same ImageView, so a creative that fails to load leaves the previous
		// image showing.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			loadAdImage(creative);
		}
		else
		{
			loadAdImage(lcreative);
		}
	}

	private void saveGender(String gender)
	{
		try
		{
			// commit writes synchronously on the UI thread; any failure is swallowed, so the
			// answer may be lost without notice.
			SharedPreferences settings = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putString("MWGender", gender);
			editor.commit();
		}
		catch (Throwable t)
		{
		}
	}

	private void saveAge(String age)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putString("MWAgeRange", age);
			editor.commit();
		}
		catch (Throwable t)
		{
		}
	}

	private ImageButton ageButton(String age, int x, int y)
	{
		// The width works out to 0.41 × 0.5625 × mh, sizing the button as if the screen were 9:16
		// at its real height. For 1080×1920 that gives w = 442 and h = 503; for 1080×2160 it gives
		// w = 498.
		int w = (int) (mw * 0.41 * (0.5625 / ((double) mw / (double) mh)));
		int h = (int) (w * 1.14);
		ImageButton imageButton = new ImageButton(this);
		imageButton.setImageBitmap(loadBitmap("AdAge" + age + ".png", w, h));
		imageButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		imageButton.setBackgroundColor(Color.TRANSPARENT);
		imageButton.setPadding(0, 0, 0, 0);
		imageButton.setScaleType(ScaleType.CENTER);
		absoluteLayout.addView(imageButton, RelativeLayout.LayoutParams.FILL_PARENT);

		// Multiplying by grey darkens the image while it is pressed. Returning false lets the
		// event reach the click listener the caller attaches.
		imageButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (view instanceof ImageView)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						((ImageView) view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
					}

					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						((ImageView) view).clearColorFilter();
					}
				}
				return false;
			}
		});
		return imageButton;
	}

	private void setupDemoButtons()
	{
		// The header image is centred near the top. For 1080×1920 this gives w = 734, h = 535, x =
		// 173 and y = 40.
		int w = (int) (mw * 0.68 * (0.5625 / ((double) mw / (double) mh)));
		int h = (int) (w * 0.73);
		int x = (mw - w) / 2;
		int y = (int) (mh * 0.021);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		absoluteLayout.addView(imageView, RelativeLayout.LayoutParams.FILL_PARENT);
		if (demoAd == 1)
		{
			imageView.setImageBitmap(loadBitmap("AdTextGender.png", w, h));

			// The gender buttons use plain screen-width scaling, with no aspect correction. For
			// 1080×1920: w = 442, h = 587, y = 806, and x = 49 centres the male button in the left
			// half.
			w = (int) (mw * 0.41);
			h = (int) (w * 1.33);
			y = (int) (mh * 0.42);
			x = ((mw / 2) - w) / 2;

			final ImageButton male = new ImageButton(this);
			male.setImageBitmap(loadBitmap("AdMale.png", w, h));
			male.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
			male.setBackgroundColor(Color.TRANSPARENT);
			male.setPadding(0, 0, 0, 0);
			male.setScaleType(ScaleType.CENTER);
			absoluteLayout.addView(male, RelativeLayout.LayoutParams.FILL_PARENT);

			male.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					if (view instanceof ImageView)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							((ImageView) view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
						}

						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							((ImageView) view).clearColorFilter();
						}
					}
					return false;
				}
			});

			male.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (genderPressed)
					{
						return;
					}
					// Set before saving, so only the first gender tap counts.
					genderPressed = true;
					saveGender("M");
					showThanks();
				}
			});


			// Mirrors x into the right half; for 1080×1920 the female button's x is 1080 − 442 −
			// 49 = 589.
			x = mw - w - x;

			final ImageButton female = new ImageButton(this);
			female.setImageBitmap(loadBitmap("AdFemale.png", w, h));
			female.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
			female.setBackgroundColor(Color.TRANSPARENT);
			female.setPadding(0, 0, 0, 0);
			female.setScaleType(ScaleType.CENTER);
			absoluteLayout.addView(female, RelativeLayout.LayoutParams.FILL_PARENT);

			female.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					if (view instanceof ImageView)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							((ImageView) view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
						}

						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							((ImageView) view).clearColorFilter();
						}
					}
					return false;
				}
			});

			female.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (genderPressed)
					{
						return;
					}
					genderPressed = true;
					saveGender("F");
					showThanks();
				}
			});

		}
		else
		{
			imageView.setImageBitmap(loadBitmap("AdTextAge.png", w, h));

			// The age buttons form a 2×2 grid. The first row sits at y = 710 on a 1920-pixel-high
			// screen, and ageButton computes each button's own height.
			w = (int) (mw * 0.41 * (0.5625 / ((double) mw / (double) mh)));
			y = (int) (mh * 0.37);
			x = ((mw / 2) - w) / 2;
			ageButton("18-34", x, y).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (agePressed)
					{
						return;
					}
					agePressed = true;
					saveAge("18-34");
					showThanks();
				}
			});

			x = mw - w - x;
			ageButton("35-44", x, y).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (agePressed)
					{
						return;
					}
					agePressed = true;
					saveAge("35-44");
					showThanks();
				}
			});

			// h is recomputed here because until now it held the header's height; the second row
			// starts one button height plus 2% of the screen lower (710 + 503 + 38 = 1251 for
			// 1080×1920).
			w = (int) (mw * 0.41 * (0.5625 / ((double) mw / (double) mh)));
			h = (int) (w * 1.14);
			x = ((mw / 2) - w) / 2;
			y = y + h + (int) (mh * 0.02);
			ageButton("45-55", x, y).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (agePressed)
					{
						return;
					}
					agePressed = true;
					saveAge("45-55");
					showThanks();
				}
			});

			x = mw - w - x;
			ageButton("56+", x, y).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (agePressed)
					{
						return;
					}
					agePressed = true;
					saveAge("56+");
					showThanks();
				}
			});
		}
	}

	/**
	 * Reads the real display size first, because every position and size below derives from mw and
	 * mh.
	 */
	private void setupDemoAd()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mw = metrics.widthPixels;
		mh = metrics.heightPixels;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		absoluteLayout = new AbsoluteLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		absoluteLayout.setLayoutParams(params);
		absoluteLayout.setBackgroundColor(Color.WHITE);

		demoBackground = new ImageView(this);
		// The background is stretched to exactly the screen size, and the buttons added after it
		// draw on top.
		demoBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mw, mh, 0, 0));
		demoBackground.setImageBitmap(loadBitmap("AdDemoBackground.jpg", mw, mh));
		absoluteLayout.addView(demoBackground, RelativeLayout.LayoutParams.FILL_PARENT);

		// Must run after the background is added, so the survey buttons stack above it.
		setupDemoButtons();

		ImageButton button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.CENTER);
		button.setPadding(0, 0, 0, 0);
		// The privacy and terms links share one size, sit 4 px above the bottom, and are inset 2%
		// of the width from the left and right edges. For 1080×1920: w = 410, h = 61, y = 1855,
		// with x = 21 and 648.
		int w = (int) (mw * 0.38);
		int h = (int) (w * 0.15);
		button.setImageBitmap(loadBitmap("AdPrivacy.png", w, h));
		int x = (int) (mw * 0.02);
		int y = mh - h - 4;
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		absoluteLayout.addView(button, RelativeLayout.LayoutParams.FILL_PARENT);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Uri uri = Uri.parse("https://www.publisher.example/privacy");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					// Opening the page leaves this activity running; a failure to start it is
					// ignored.
					startActivity(intent);
				}
				catch (Throwable t)
				{
				}
			}
		});

		button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.CENTER);
		button.setPadding(0, 0, 0, 0);
		w = (int) (mw * 0.38);
		h = (int) (w * 0.15);
		button.setImageBitmap(loadBitmap("AdTOS.png", w, h));
		x = (int) (mw - w - mw * 0.02);
		y = mh - h - 4;
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		absoluteLayout.addView(button, RelativeLayout.LayoutParams.FILL_PARENT);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Uri uri = Uri.parse("https://www.publisher.example/terms-and-service");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					startActivity(intent);
				}
				catch (Throwable t)
				{
				}
			}
		});

		// A square close button 9% of the width wide, 2 px from the top-right corner (97 px at x =
		// 981 for a width of 1080).
		w = (int) (mw * 0.09);
		h = w;

		button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.CENTER);
		button.setPadding(0, 0, 0, 0);
		button.setImageBitmap(loadBitmap("AdDemoClose.png", w, h));
		x = mw - w - 2;
		y = 2;
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		absoluteLayout.addView(button, RelativeLayout.LayoutParams.FILL_PARENT);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					dismiss();
				}
				catch (Throwable t)
				{
				}
			}
		});

		setContentView(absoluteLayout);
	}

	private Runnable setupDemoAdTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Removes any other pending copy of this task before building, so the layout is
				// built once per post.
				handler.removeCallbacks(setupDemoAdTask);
			}
			catch (Throwable t)
			{
			}

			try // just in case something gets thrown
			{
				setupDemoAd();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				dismiss();
			}
		}
	};


  /**
   * Fires the click-tracking URL as a plain GET on a new thread, because Android forbids network
   * calls on the main thread. The response body is ignored and failures are only logged.
   * Placeholders are filled from the advertising ID, or "0" when it is null; for example, with ID
   * "abc", "a=%s&b=[GAID]" becomes "a=abc&b=abc".
   */
  public static void triggerKochavaLink(final String advertisingID, final String kochavaURL)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String urlStr = null;
          String gaid = advertisingID;
          if (gaid == null)
          gaid = "0";

          // The device Id is inserted where the Kochava URL has a %s.
          if (kochavaURL.contains("%s"))
          {
        	  urlStr = kochavaURL.replace("%s", gaid);
          }
          else
          {
            Log.e(TAG, "triggerKochavaLink() URL = " + kochavaURL);
            if (kochavaURL.contains("device_id=device_id"))
            {
            	urlStr = kochavaURL.replace("device_id=device_id", "device_id=" + gaid);
            }
            else
            {
              urlStr = kochavaURL;
            }
          }

          // Replace the token in the URL string with the actual device id
          if (urlStr.contains("[GAID]"))
          {
            urlStr = urlStr.replace("[GAID]", gaid);
          }
          if (urlStr.contains("{GAID}"))
          {
            urlStr = urlStr.replace("{GAID}", gaid);
          }

          // Replace the MWID token, if present
          String mwId = RequestData.getProdMWXID();
          if (mwId == null)
          {
            // No production ID is available, so the token is just removed
            urlStr = urlStr.replace("[MWID]", "");
            urlStr = urlStr.replace("{MWID}", "");
          }
          else
          {
            // Use the production ID in place of the token.
            urlStr = urlStr.replace("[MWID]", mwId);
            urlStr = urlStr.replace("{MWID}", mwId);
          }

          URL url = new URL(urlStr);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          try
          {
            // Opening and closing the input stream is what sends the request; disconnect in
            // finally releases the connection even if reading fails.
            conn.getInputStream().close();
          }
          finally
          {
            conn.disconnect();
          }
        }
        catch (Throwable e)
        {
          Log.i(TAG, "Exception", e);
        }
      }
    }).start();
  }


  /**
   * Same substitution and fire-and-forget GET as the click-tracking link, applied to the
   * impression URL; onCreate calls it once per normal ad display.
   */
  public static void triggerImpressionLink(final String advertisingID, final String impurl)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String urlStr = null;
          String gaid = advertisingID;
          if (gaid == null)
          gaid = "0";

          // The device Id is inserted where the tracking URL has a %s.
          if (impurl.contains("%s"))
          {
            urlStr = impurl.replace("%s", gaid);
          }
          else
          {
            Log.e(TAG, "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
            Log.e(TAG, "triggerImpressionLink() URL = " + impurl);
            if (impurl.contains("device_id=device_id"))
            {
              urlStr = impurl.replace("device_id=device_id", "device_id=" + gaid);
            }
            else
            {
              urlStr = impurl;
            }
          }

          // Replace the GAID token in the URL string with the actual device id
          if (urlStr.contains("[GAID]"))
          {
            urlStr = urlStr.replace("[GAID]", gaid);
          }
          if (urlStr.contains("{GAID}"))
          {
            urlStr = urlStr.replace("{GAID}", gaid);
          }

          // Replace the MWID token, if present
          String mwId = RequestData.getProdMWXID();
          if (mwId == null)
          {
            // No production ID is available, so the token is just removed
            urlStr = urlStr.replace("[MWID]", "");
            urlStr = urlStr.replace("{MWID}", "");
          }
          else
          {
            // Use the production ID in place of the token.
            urlStr = urlStr.replace("[MWID]", mwId);
            urlStr = urlStr.replace("{MWID}", mwId);
          }

          URL url = new URL(urlStr);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          try
          {
            conn.getInputStream().close();
          }
          finally
          {
            conn.disconnect();
          }
        }
        catch (Throwable e)
        {
          Log.i(TAG, "Exception", e);
        }
      }
    }).start();
  }


	/**
	 * @category ACTION
	 *
	 * the responder for an ad click by the user
	 */
	private void clickAd()
	{
		try // just in case something gets thrown
		{
		    // The tracking ping fires only when the click URL can be opened, and it starts just
		    // before that activity is launched.
		    Uri uri = Uri.parse(clickurl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (isCallable(intent))
			{
			    if (kochavaurl != null && kochavaurl.trim().length() > 0 && advertisingid != null)
			    {
					triggerKochavaLink(advertisingid, kochavaurl);
			    }
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(intent);
			}
			else
			{
			    // Fallback used when no activity matches the click URL; if this launch throws, the
			    // catch also skips the controller notification below.
			    uri = Uri.parse(this.altclickurl);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(intent);
			}

			// Reached only after one of the two launches succeeds.
			MWAdNetController.internalAdClicked();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * @category DATA
	 *
	 * @param intent the intent in question
	 * @return true if a program activity has been set to respond to the intent
	 *
	 * if a program has been set to respond to the intent passed in as the argument then return true
	 */
	private boolean isCallable(Intent intent)
	{
		try
		{
			// MATCH_DEFAULT_ONLY keeps only activities in the default category, which is what
			// startActivity needs to resolve an implicit intent, so a true result means the launch
			// should find a handler.
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			return list.size() > 0;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	@Override
	public void onBackPressed()
	{
		dismiss();
	}

	/**
	 * load a bitmap from the assets and scale it to the given size
	 *
	 * @param assetPath the asset path of the image
	 * @param width the width to scale to
	 * @param height the height to scale to
	 */
	private Bitmap loadBitmap(String assetPath, int width, int height)
	{
		try
		{
			// The bitmap is stretched to exactly width × height, ignoring its aspect ratio; a null
			// return makes setImageBitmap clear the view.
			InputStream stream = getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);

			if (bitmap != null)
			{
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			stream.close();
			return bitmap;
		} catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * load an ad image from the assets
	 *
	 * @param assetPath the asset path of the image
	 */
	private void loadAdImage(String assetPath)
	{
		try // load the image to be displayed
		{
			// FIT_CENTER keeps the creative's aspect ratio inside the full-screen view. A decode
			// failure or missing asset is ignored and leaves the current image.
			InputStream stream = getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);

			if (bitmap != null)
			{
				imageButton.setImageBitmap(bitmap);
				imageButton.setScaleType(ScaleType.FIT_CENTER);
			}
			stream.close();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * @category HELPER
	 *
	 * @param msg the message being logged
	 *
	 * a convenience method for logging it consistently
	 */
	private void log(String msg)
	{


		Log.e(TAG, msg);
	}

	private void showThanks()
	{
		// Not cancelable, so only Ok closes the dialog; Ok then also closes the whole ad.
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	dialog.cancel();
            	dismiss();
            }
        });
        builder.setMessage("Thank you. ").setTitle("");
        builder.create().show();
	}

	/**
	 * finishes the activity and notifies the controller that the ad was dismissed
	 */
	private void dismiss()
	{
		try // just in case something gets thrown
		{
			// Finishing first means the controller is notified after the activity is already
			// closing; an exception in either step is swallowed.
			this.finish();
			MWAdNetController.internalDismissed();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * @category HELPER
	 *
	 * @param context the context in question
	 * @param dp the number of DPs to convert
	 * @return the converted DP value in terms of pixels
	 *
	 * utility method for converting a DP value to pixels in the current context
	 */
	private int convertDipToPx(Context context, int dp)
	{
		// For example, 50 dp on a screen with density 3.0 converts to 150 px; the result is
		// truncated to an int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * <b>MWInternalCloseButton</b>
	 *
	 * just a little button to go on top of the ad with the letter X on it
	 */
	class MWInternalCloseButton extends Button
	{
		/**
		 * Field initializers run after the superclass constructor, so getContext() already returns
		 * the context passed to super.
		 */
		public final int size = convertDipToPx(super.getContext(), 50);

		private Drawable background;

		protected MWInternalCloseButton(Context context)
		{
			super(context);
			this.setWidth(size);
			this.setHeight(size);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			this.setText("X");

			// Sets the button's current default background back on itself, using the pre-API-16
			// setter on older systems.
			this.background = getBackground();
			if (Build.VERSION.SDK_INT < 16)
			{
				//noinspection deprecation
				setBackgroundDrawable(this.background);
			}
			else
			{
				setBackground(this.background);
			}
			setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			// Pins the button to the parent's top-right corner at size × size pixels.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			this.setLayoutParams(params);
		}
	}

}
