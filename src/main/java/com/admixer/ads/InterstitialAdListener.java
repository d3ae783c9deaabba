/*
 * Callbacks that an InterstitialAd2 makes over its life, including the left and right button
 * clicks; each one passes the interstitial it concerns.
 */
package com.admixer.ads;

public interface InterstitialAdListener {
	void onInterstitialAdReceived(String adapterName, InterstitialAd2 interstitialAd);
	void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd2 interstitialAd);
	void onInterstitialAdShown(String adapterName, InterstitialAd2 interstitialAd);
	void onInterstitialAdClosed(InterstitialAd2 interstitialAd);
	void onLeftClicked(String adapterName, InterstitialAd2 interstitialAd);
	void onRightClicked(String adapterName, InterstitialAd2 interstitialAd);
}
