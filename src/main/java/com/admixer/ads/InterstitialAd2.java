/*
 * Drives one interstitial ad through the shared BaseAdView loading flow and forwards the chosen
 * mediation adapter's events to a listener held weakly. loadModule asks the base class for the
 * next adapter, records when it started and starts the timeout timer; loadAdapter then hands the
 * activity to that adapter. show and closeAd act on currentAdapter, so they only have an effect
 * after an adapter has loaded. The closed flag ties the shown and closed events together, so the
 * listener hears at most one close per showing.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;

import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.mediation.MediationAdapter;

import java.lang.ref.WeakReference;

public class InterstitialAd2 extends BaseAdView
{
    /**
     * Set by the first close event and cleared by onInterstitialAdShown, so a close from closeAd
     * followed by one from the adapter reaches the listener only once.
     */
    boolean closed = false;
    /**
     * Held weakly so this view does not keep the listener alive; every forwarding method checks
     * both for no listener set and for a listener already collected.
     */
    WeakReference<InterstitialAdListener> listenerRef;


    @Override
    protected String getAdformat(){
        return Constants.ADFORMAT_BANNER;
    }

    @Override
    protected int isInterstitial(){
        // Reports interstitial mode as the int 1 rather than a boolean, because the overridden
        // method returns int.
        return 1;
    }

    public InterstitialAd2(Context context) {
        super(context);
    }

    /**
     * Set adview 's listener.
     * @param listener Instance of a class that implements the InterstitialAdListener interface.
     */
    public void setAdViewListener(InterstitialAdListener listener) {
        // Each call replaces the previous listener; passing null makes get() return null, so
        // events are then dropped.
        listenerRef = new WeakReference<InterstitialAdListener>(listener);
    }

    /**
     * Starts the ad: false shows it as soon as it arrives; true only loads it, for show().
     */
    @Override
    public void startLoad(boolean loadOnly) {
        super.startLoad(loadOnly);
    }

    /**
     * Stops loading first, then closes the adapter still loading (through closeLastAdapter) and
     * after that the one that was shown.
     */
    public void destroy(){
        stopLoad();
        closeLastAdapter();
        closeAdapter(currentAdapter, this);
    }

    /**
     * Returns false when no adapter has loaded yet; otherwise returns whatever the adapter's own
     * show reports.
     */
    public boolean show() {
        if (currentAdapter == null) {
            return false;
        }

        return currentAdapter.show();
    }

    public void closeAd() {
        if (currentAdapter != null && currentAdapter.isSupportInterstitialClose()) {
            // Closing is skipped until the adapter has reported that the ad was shown, and for
            // adapters that cannot close an interstitial.
            if (currentAdapter.onShownFired() == false) return;

            Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Ad will closed ( " + currentAdapter + " )");
            currentAdapter.closeAdapter();
            // Notifies the listener directly rather than waiting for the adapter; the closed flag
            // suppresses a second close if the adapter reports one too.
            onInterstitialAdClosed(currentAdapter.getAdapterName());
        }
    }

    ///- Load/Show/Close adapter

    @Override
    protected boolean loadAdapter(MediationAdapter newAdapter, Activity activity) {
        return newAdapter.loadInterstitialAd(activity, this);
    }

    @Override
    protected void initAdControl() {
    }

    @Override
    protected void fireOnAdReceived(String adapterName) {
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onInterstitialAdReceived(adapterName, null);
        }
    }

    @Override
    protected void fireOnAdFailedToReceive(int errCode, String adapterName) {
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onInterstitialAdFailedToReceive(errCode, adapterName, null);
        }
    }

    protected void fireOnAdShown(String adapterName) {
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onInterstitialAdShown(adapterName, null);
        }
    }

    /**
     * Clicks are not forwarded here; the listener only hears about clicks through onLeftClicked
     * and onRightClicked.
     */
    @Override
    protected void fireOnAdClicked(String adapterName) {
    }

    @Override
    protected void closeLastAdapter() {
        closeAdapter(loadingAdapter, this);
        // Cleared after closing so that a later destroy or reload does not close the same adapter
        // again.
        loadingAdapter = null;
    }

    @Override
    protected MediationAdapter loadModule()
    {
        // Clears the failure flag for the new attempt; the timeout timer and start time are set
        // only when the base class actually found an adapter, and a null result is returned
        // unchanged.
        isInterstitialFailed = false;
        loadingAdapter = super.loadModule();

        if (loadingAdapter != null) {
            startLoadTime = System.currentTimeMillis();
            startLoadTimeoutTimer();
        }

        return loadingAdapter;
    }

    ///- Event Handler
    @Override
    public void onInterstitialAdClosed(String adapterName) {
        if (closed) return;

        closed = true;
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onInterstitialAdClosed(null);
        }
    }

    @Override
    public void onInterstitialAdShown(String adapterName) {
        closed = false;
        fireOnAdShown(adapterName);
        // In load-only mode the impression is logged here, when show() actually puts the ad on
        // screen.
        if (loadOnly) {
            sendImpressionLog(currentAdapter);
        }
    }

    @Override
    public void onLeftClicked(String adapterName) {
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLeftClicked(adapterName, null);
        }
    }

    @Override
    public void onRightClicked(String adapterName) {
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRightClicked(adapterName, null);
        }
    }

}
