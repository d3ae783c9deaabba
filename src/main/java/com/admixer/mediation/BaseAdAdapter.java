/*
 * Shared base for mediation adapters. initAdapter stores the context, the network's custom params
 * and the app's AdInfo. The defaults describe a network that offers no interstitial load, view, ad
 * data, popup or interstitial close, yet canInterstitialAd still answers true. Each fire method
 * first records what happened in flags that checkEventFire, loadResult and onShownFired report,
 * and then forwards the event, labelled with getAdapterName, to the listener if one is set.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;

import org.json.JSONObject;

/**
 * The base of network adapters: keeps what initAdapter gives and tells the listener, if one is
 * set, what happened.
 */
public abstract class BaseAdAdapter implements MediationAdapter {

	protected Context context;
	protected JSONObject params;
	protected AdInfo adInfo;
	protected boolean loadOnly = false;
	protected int isInterstitial = 0;
	protected String adformat;
	protected AdAdapterListener listener;

	/**
	 * eventFired becomes true on either load outcome, so it tells whether loading has ended;
	 * loadSucceeded tells which outcome it was.
	 */
	boolean eventFired = false;
	boolean loadSucceeded = false;
	boolean shownFired = false;

	@Override
	public void initAdapter(Context context, JSONObject customParams, AdInfo info) {
		this.context = context;
		this.params = customParams;
		this.adInfo = info;
	}

	@Override
	public void setLoadOnly(boolean loadOnly) {
		this.loadOnly = loadOnly;
	}

	@Override
	public void setAdAdapterListener(AdAdapterListener listener) {
		this.listener = listener;
	}

	/** A closed adapter tells nobody. */
	@Override
	public void closeAdapter() {
		// Only the listener is cleared; the flags keep their values, and later fire calls still
		// update them.
		listener = null;
	}

	@Override
	public boolean loadInterstitialAd(Activity activity, RelativeLayout parentView) { return false; }
	@Override
	public View getView() { return null; }
	@Override
	public JSONObject getAdData() { return null; }
	@Override
	public boolean show() { return false; }
	@Override
	public boolean canInterstitialAd() { return true; }
	@Override
	public boolean canLoadOnly() { return false; }
	@Override
	public boolean canPopupAd() { return false; }
	@Override
	public boolean isSupportInterstitialClose() { return false; }

	@Override
	public boolean checkEventFire() { return eventFired; }
	@Override
	public boolean loadResult() { return loadSucceeded; }
	@Override
	public boolean onShownFired() { return shownFired; }

	protected void fireOnAdReceived() {
		eventFired = true;
		loadSucceeded = true;
		if (listener != null) listener.onAdReceived(getAdapterName());
	}

	/**
	 * A failure also clears loadSucceeded, so a failure reported after a success makes loadResult
	 * false.
	 */
	protected void fireOnAdReceiveAdFailed(int code, String message) {
		eventFired = true;
		loadSucceeded = false;
		if (listener != null) listener.onAdReceiveAdFailed(getAdapterName(), code, message);
	}

	/**
	 * shownFired stays true once set; nothing here resets it.
	 */
	protected void fireOnInterstitialAdShown() {
		shownFired = true;
		if (listener != null) listener.onInterstitialAdShown(getAdapterName());
	}

	protected void fireOnInterstitialAdClick() {
		if (listener != null) listener.onInterstitialAdClick(getAdapterName());
	}

	protected void fireOnInterstitialAdClosed() {
		if (listener != null) listener.onInterstitialAdClosed(getAdapterName());
	}

	protected void fireOnLeftClicked() {
		if (listener != null) listener.onLeftClicked(getAdapterName());
	}

	protected void fireOnRightClicked() {
		if (listener != null) listener.onRightClicked(getAdapterName());
	}
}
