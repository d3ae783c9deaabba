package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;

import org.json.JSONObject;

/**
 * A network adapter, created by name from the config and driven by the ad views.
 */
public interface MediationAdapter {

	/** How an adapter tells its ad view what happened. */
	interface AdAdapterListener {
		/**
		 * Each call carries the adapter's name so the ad view can tell which network reported.
		 */
		void onAdReceived(String adapterName);
		void onAdReceiveAdFailed(String adapterName, int code, String message);
		void onInterstitialAdClosed(String adapterName);
		void onInterstitialAdClick(String adapterName);
		void onInterstitialAdShown(String adapterName);
		void onLeftClicked(String adapterName);
		void onRightClicked(String adapterName);
	}

	/**
	 * Called before loadAd; BaseAdAdapter keeps all three values for it.
	 */
	void initAdapter(Context context, JSONObject customParams, AdInfo info);
	void setLoadOnly(boolean loadOnly);
	void setAdAdapterListener(AdAdapterListener listener);
	/**
	 * The result may come through the listener during this call or later. Returning true does not
	 * mean the ad was received.
	 */
	boolean loadAd(Activity activity, RelativeLayout parentView);
	boolean loadInterstitialAd(Activity activity, RelativeLayout parentView);
	void closeAdapter();
	String getAdapterName();
	View getView();
	JSONObject getAdData();
	boolean show();
	boolean canInterstitialAd();
	boolean canLoadOnly();
	boolean canPopupAd();
	boolean isSupportInterstitialClose();
	/** Whether a receive result, success or failure, has fired. */
	boolean checkEventFire();
	/** Whether the receive result was a success. */
	boolean loadResult();
	/**
	 * Whether an interstitial's shown event has fired; BaseAdAdapter sets this and never clears
	 * it.
	 */
	boolean onShownFired();
}
