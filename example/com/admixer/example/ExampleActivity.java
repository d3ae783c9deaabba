/*
 * Starts the ad library with a media key and both ad unit ids, then puts a full-width banner at
 * the top of a plain RelativeLayout. The first banner that arrives creates and starts loading a
 * single interstitial. Every banner and interstitial callback goes through event, which appends a
 * short text to the public events list and prints it, so code running the activity can read what
 * happened and in what order.
 */
package com.admixer.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.AdViewListener;
import com.admixer.ads.InterstitialAd2;
import com.admixer.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An app screen using the library: a banner at the top, and an interstitial once the banner has
 * arrived. Each listener event is printed.
 */
public class ExampleActivity extends Activity implements AdViewListener, InterstitialAdListener {

    public static final String MEDIA_KEY = "example-media-key";
    public static final String BANNER_ADUNIT = "1001";
    public static final String INTERSTITIAL_ADUNIT = "1002";

    /**
     * Public so that code driving the activity can read it after a run; texts are appended in the
     * order the callbacks arrive.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Stays null until the first banner arrives and is kept afterwards, which is how onReceivedAd
     * tells whether it has already started an interstitial.
     */
    InterstitialAd2 interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before any AdView or InterstitialAd2 is built, and it is given every ad unit
        // id the activity later uses.
        AdMixer.init(this, MEDIA_KEY, new ArrayList<>(Arrays.asList(BANNER_ADUNIT, INTERSTITIAL_ADUNIT)));

        AdView adView = new AdView(this);
        adView.setAdInfo(new AdInfo(BANNER_ADUNIT), this);
        adView.setAdViewListener(this);

        RelativeLayout layout = new RelativeLayout(this);
        // The RelativeLayout gives the banner no placement rules, so it sits at the top-left,
        // spans the full width and is only as tall as its content.
        layout.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Records first and prints second, so the list holds the text even if printing throws.
     */
    void event(String text) {
        events.add(text);
        System.out.println("[example] " + text);
    }

    @Override
    public void onReceivedAd(String adapterName, AdView adView) {
        event("banner received from " + adapterName);
        // Only the first received banner starts an interstitial; any later onReceivedAd call is
        // only logged.
        if (interstitial == null) {
            interstitial = new InterstitialAd2(this);
            interstitial.setAdInfo(new AdInfo(INTERSTITIAL_ADUNIT), this);
            interstitial.setAdViewListener(this);
            interstitial.startLoad(false);
        }
    }

    @Override
    public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) {
        event("banner failed: " + errorCode + " " + errorMsg);
    }

    @Override
    public void onClickedAd(String adapterName, AdView adView) {
        event("banner clicked");
    }

    @Override
    public void onInterstitialAdReceived(String adapterName, InterstitialAd2 interstitialAd) {
        event("interstitial received from " + adapterName);
    }

    @Override
    public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd2 interstitialAd) {
        event("interstitial failed: " + errorCode + " " + errorMsg);
    }

    @Override
    public void onInterstitialAdShown(String adapterName, InterstitialAd2 interstitialAd) {
        event("interstitial shown");
    }

    @Override
    public void onInterstitialAdClosed(InterstitialAd2 interstitialAd) {
        event("interstitial closed");
    }

    @Override
    public void onLeftClicked(String adapterName, InterstitialAd2 interstitialAd) {
        event("interstitial left button");
    }

    @Override
    public void onRightClicked(String adapterName, InterstitialAd2 interstitialAd) {
        event("interstitial right button");
    }
}
