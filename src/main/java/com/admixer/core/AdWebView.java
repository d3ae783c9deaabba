package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The page of an ad. It runs the ad's scripts and knows whether the user has touched it, so that
 * only a navigation that follows a touch counts as a click.
 */
class AdWebView extends WebView
{
    /**
     * Set when a touch lifts and cleared when a page finishes loading.
     */
    boolean userClicked = false;

    @SuppressLint("SetJavaScriptEnabled")
    AdWebView(Context context)
    {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the lift counts, so a touch that is still held or is cancelled is no click.
        if (event.getAction() == MotionEvent.ACTION_UP)
            userClicked = true;
        // The touch still reaches the page, so the ad's own scripts see it.
        return super.onTouchEvent(event);
    }

    boolean isUserClicked()
    {
        return userClicked;
    }

    void resetUserClicked()
    {
        userClicked = false;
    }

    /** A touch made while the page was loading is no click on the finished page. */
    void onLoadFinished()
    {
        resetUserClicked();
    }
}
