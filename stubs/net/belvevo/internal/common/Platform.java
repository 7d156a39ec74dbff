// Stand-in for the Belvevo ad SDK (an ad service, not served): the platform the plugin reports.
package net.belvevo.internal.common;

public enum Platform {
    UNITY
}
