package com.admixer.core;

/**
 * What an ad request is for; sizes in dp.
 */
class AdInfo
{
    enum FullscreenType
    {
        Basic,
        Popup
    }

    String mediaKey;
    String adUnitId;
    String adFormat;
    int fullscreen = 0;
    FullscreenType fullscreenType = FullscreenType.Basic;
    /**
     * Zero when the ad info JSON lacks width or height.
     */
    int minWidth;
    int minHeight;
}
