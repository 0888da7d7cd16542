// Stand-in for the MoPub SDK's com.mopub.nativeads.AdapterHelper: gives the view a native ad is shown in, rendered as the SDK's static renderer does.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class AdapterHelper {
    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    /**
     * convertView, else the view binder's layout inflated into parent's layout params; the views the binder names show
     * the ad's title, text and call to action, and (once downloaded) its icon and privacy icon.
     */
    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
        StaticNativeAd ad = (StaticNativeAd) nativeAd.getBaseNativeAd();
        setText(view, viewBinder.titleId, ad.getTitle());
        setText(view, viewBinder.textId, ad.getText());
        setText(view, viewBinder.callToActionId, ad.getCallToAction());
        setImage(view, viewBinder.iconImageId, ad.getIconImageUrl());
        setImage(view, viewBinder.privacyInformationIconImageId, ad.getPrivacyInformationIconImageUrl());
        return view;
    }

    private static void setText(View view, int id, String text) {
        View target = id == 0 ? null : view.findViewById(id);
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }

    /** Downloads the image on a background thread and shows it on the main looper. */
    private static void setImage(View view, int id, final String url) {
        final View target = id == 0 ? null : view.findViewById(id);
        if (!(target instanceof ImageView) || url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) target).setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // no image: the view stays as the layout has it
                }
            }
        }, "native ad image").start();
    }
}
