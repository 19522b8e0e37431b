/*
 * Chooses a vendor support client from the device maker, using key 0 for Xiaomi and 9999 for any
 * other maker.
 */
package sam.screenlighter.log;

import android.os.Build;

import sam.screenlighter.vendor.XiaomiSupport;

public class ServiceSelector
{
    private DebugLog logger;

    public ServiceSelector(DebugLog logger) {
        this.logger = logger;
    }

    public int getPlatformKey() {
        // Exact, case-sensitive match against Build.MANUFACTURER.
        return (Build.MANUFACTURER.equals("Xiaomi")) ? 0 : 9999;
    }

    public Object createService(int platformKey) {
        Object client = null;
        switch (platformKey) {
            // Any key other than 0 leaves the client null.
            case 0: client = XiaomiSupport.create(logger); break;
        }
        return client;
    }
}
