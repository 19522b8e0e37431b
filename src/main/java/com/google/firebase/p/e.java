package com.google.firebase.p;

import kotlin.KotlinVersion;

public final class e {
  public static String a() {
    try {
      // Returns null instead of failing when the Kotlin runtime classes are absent.
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError error) {
      return null;
    }
  }
}
