/*
 * Logs, then returns a new BrightnessRequest, the object BrightnessHelper.isXiaomi recognises as a
 * Xiaomi client.
 */
package sam.screenlighter.vendor;

import sam.screenlighter.log.DebugLog;

public class XiaomiSupport {
  public static BrightnessHelper.BrightnessRequest create(DebugLog logger) {
    logger.log("Xiaomi platform client created");
    return new BrightnessHelper.BrightnessRequest();
  }
}
