// Stand-in for the Belvevo ad SDK (an ad service, not served): the banner's listener.
package net.belvevo.listener;

import net.belvevo.view.AdBanner;

public interface AdBannerListener {
    void onReceiveAd(AdBanner view);
    void onTapAd(AdBanner view);
    void onFailure(AdBanner view, Exception e);
}
