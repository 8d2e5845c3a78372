package jp.co.dalteza;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

import jp.co.dalteza.view.R;

public class ExtendViewLibraryCommon {
    /**
     * Null means the marker file has not been checked yet. After the first check the result is
     * cached for the life of the process.
     */
    private static Boolean EnableAdMob = null;

    /**
     * Returns false when /data/local/tmp/.noad exists. The file is read only on the first call, so
     * creating or deleting it later changes nothing until the process restarts.
     */
    public static boolean enableAodMob() {
        if (EnableAdMob == null) {
            File noAdmobFile = new File("/data/local/tmp/.noad");

            if (noAdmobFile.exists()) {
                EnableAdMob = false;
            } else {
                EnableAdMob = true;
            }
        }

        return EnableAdMob;
    }

    /**
     * Does nothing when ads are disabled or the activity is null. Otherwise the activity's layout
     * must contain Evl_AdMobContainer, or addView throws on a null container.
     */
    public static void setAdMob(Activity activiy, String admobKey) {
        if (enableAodMob() && (activiy != null)) {
            // Add a banner AdView to the container and load a request.
            ViewGroup containerLayout = (ViewGroup) activiy.findViewById(R.id.Evl_AdMobContainer);
            AdView adView = new AdView(activiy);
            adView.setAdUnitId(admobKey);
            // unsetAdMob finds the ad by this id. Calling this twice without unsetAdMob adds a
            // second view with the same id, and unsetAdMob removes only the one findViewById
            // returns.
            adView.setId(R.id.Evl_AdMob);
            adView.setAdSize(AdSize.BANNER);
            containerLayout.addView(adView);
            containerLayout.requestLayout();

            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();

            adView.loadAd(adRequest);
        }
    }

    /**
     * A null mainLayout falls back to looking the container up through the activity. With ads
     * disabled, the container is removed from mainLayout instead; this only takes effect if it is
     * a direct child.
     */
    public static void setAdMob(Activity activity, ViewGroup mainLayout, String admobKey) {
        if (enableAodMob()) {
            if (mainLayout == null) {
                setAdMob(activity, admobKey);
            } else {
                // Add a banner AdView to the container and load a request.
                ViewGroup containerLayout = (ViewGroup) mainLayout.findViewById(R.id.Evl_AdMobContainer);
                AdView adView = new AdView(activity);
                adView.setAdUnitId(admobKey);
                adView.setId(R.id.Evl_AdMob);
                adView.setAdSize(AdSize.BANNER);
                containerLayout.addView(adView);
                containerLayout.requestLayout();

                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest adRequest = builder.build();

                adView.loadAd(adRequest);
            }
        } else {
            ViewGroup containerLayout = (ViewGroup) mainLayout.findViewById(R.id.Evl_AdMobContainer);

            if (containerLayout != null) {
                mainLayout.removeView(containerLayout);
            }
        }
    }

    /**
     * Same steps as the three-argument setAdMob, and the ad size is BANNER here as well.
     */
    public static void setSmallAdMob(Activity activity, ViewGroup mainLayout, String admobKey) {
        if (enableAodMob()) {
            if (mainLayout == null) {
                setAdMob(activity, admobKey);
            } else {
                // Add a banner AdView to the container and load a request.
                ViewGroup containerLayout = (ViewGroup) mainLayout.findViewById(R.id.Evl_AdMobContainer);
                AdView adView = new AdView(activity);
                adView.setAdUnitId(admobKey);
                adView.setId(R.id.Evl_AdMob);
                adView.setAdSize(AdSize.BANNER);
                containerLayout.addView(adView);
                containerLayout.requestLayout();

                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest adRequest = builder.build();

                adView.loadAd(adRequest);
            }
        } else {
            ViewGroup containerLayout = (ViewGroup) mainLayout.findViewById(R.id.Evl_AdMobContainer);

            if (containerLayout != null) {
                mainLayout.removeView(containerLayout);
            }
        }
    }

    /**
     * The ad is destroyed before it is detached. Nothing happens when ads are disabled, because no
     * ad was added in that case.
     */
    public static void unsetAdMob(Activity activiy) {
        if (enableAodMob() && (activiy != null)) {
            AdView adView = (AdView) activiy.findViewById(R.id.Evl_AdMob);
            if (adView != null) {
                adView.destroy();

                ViewGroup containerLayout = (ViewGroup) activiy.findViewById(R.id.Evl_AdMobContainer);
                if (containerLayout != null) {
                    containerLayout.removeView(adView);
                }
            }
        }
    }

    /**
     * Variant for layouts reached through a ViewGroup rather than an activity. A null layout does
     * nothing.
     */
    public static void unsetAdMob(ViewGroup mainLayout) {
        if (enableAodMob() && (mainLayout != null)) {
            AdView adView = (AdView) mainLayout.findViewById(R.id.Evl_AdMob);
            if (adView != null) {
                adView.destroy();

                ViewGroup containerLayout = (ViewGroup) mainLayout.findViewById(R.id.Evl_AdMobContainer);
                if (containerLayout != null) {
                    containerLayout.removeView(adView);
                }
            }
        }
    }
}
