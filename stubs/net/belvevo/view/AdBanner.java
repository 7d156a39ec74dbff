// Stand-in for the Belvevo ad SDK's banner (an ad service, not served): a plain View that
// answers load() with onReceiveAd for a frameId, onFailure for an empty one, and a click with onTapAd.
package net.belvevo.view;

import android.app.Activity;
import android.view.View;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdBannerListener;

public class AdBanner extends View {

    private final String frameId;
    private AdBannerListener listener;
    private Platform platform;
    private String platformVersion;
    private String pluginVersion;

    public AdBanner(Activity activity, String frameId, AdBannerListener listener, boolean adjustSize) {
        super(activity);
        this.frameId = frameId;
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdBanner.this.listener != null) {
                    AdBanner.this.listener.onTapAd(AdBanner.this);
                }
            }
        });
    }

    public void setPlatform(Platform platform, String platformVersion, String pluginVersion) {
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.pluginVersion = pluginVersion;
    }

    public void load() {
        if (frameId == null || frameId.isEmpty()) {
            listener.onFailure(this, new IllegalArgumentException("frameId is empty"));
        } else {
            listener.onReceiveAd(this);
        }
    }

    public void destroy() {
        listener = null;
    }

    public String getPlatform() {
        return platform + " " + platformVersion + " " + pluginVersion;
    }
}
