package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The base of the ad controllers: fetches an ad, loads it into a page and tells its listener.
 * Events: 1 = the load ended (code 0 loaded, 1 request failed, 2 page error); 2 = a click, the
 * message being the url.
 */
abstract class AdController
{
    interface AdControllerListener
    {
        void onAdEvent(AdController sender, int event, int code, int param, String message);
    }

    /**
     * May be null; events fired meanwhile are dropped.
     */
    AdControllerListener listener;

    abstract void setSize(Rect size);
    abstract void setScreen(Rect screen);
    abstract void start();
    abstract void stop();
    abstract JSONObject getResponse();
    abstract float computeScale();

    /**
     * The controller that the ad info JSON asks for: the house ad's with "house", else the
     * fullscreen one; the JSON's ad unit and size go into the given AdInfo.
     */
    static AdController create(Context context, JSONObject json, AdInfo info)
    {
        // opt* calls never throw on a missing key: they give "", 0 or false. A JSON without width
        // or height therefore gives a minimum size of 0, and one without "house" gives the
        // fullscreen controller.
        info.mediaKey = json.optString("media_key");
        info.adUnitId = json.optString("adunit_id");
        // Every controller made here is a banner, whatever the JSON says.
        info.adFormat = "banner";
        info.minWidth = json.optInt("width");
        info.minHeight = json.optInt("height");
        if (json.optBoolean("house"))
            return new HouseAdController(context, info);
        return new FullscreenAdController(context, info);
    }

    /** The loaded page. */
    WebView getPage()
    {
        // Covers only the two kinds create returns; any other subclass would throw
        // ClassCastException here.
        if (this instanceof HouseAdController)
            return ((HouseAdController) this).getWebView();
        return ((FullscreenAdController) this).getPageView(0, false);
    }

    /** Calls the handler that an adapter names for the core's events, by reflection. */
    static void callHandler(Object handler, String method, Object sender, String eventName, int intParam, Object objParam)
    {
        try
        {
            // The int is boxed, so the handler must take Integer; a method taking int is not
            // found. Every failure is printed and swallowed: no method, a null handler, or an
            // exception thrown inside the handler.
            handler.getClass().getMethod(method, Object.class, String.class, Integer.class, Object.class)
                    .invoke(handler, sender, eventName, intParam, objParam);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    protected void fireEvent(int event, int code)
    {
        // Sends param 0 and a null message.
        fireEventWithMessage(event, code, 0, null);
    }

    protected void fireEventWithMessage(int event, int code, int param, String message)
    {
        if (listener != null)
            listener.onAdEvent(this, event, code, param, message);
    }
}
