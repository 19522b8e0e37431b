/*
 * Reports the Kotlin runtime version string, or null when the Kotlin standard library classes
 * cannot be loaded.
 */
package com.google.firebase.platforminfo;

import kotlin.KotlinVersion;

public final class KotlinDetector {
  public static String detectVersion() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError error) {
      return null;
    }
  }
}
