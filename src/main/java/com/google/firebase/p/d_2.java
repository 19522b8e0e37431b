package com.google.firebase.p;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide registry of library versions that c_2 appends to the injected ones.
 */
class d_2 {
  private static final d_2 a = new d_2();
  private final Set<f> b = new HashSet<>();

  static d_2 a() {
    return a;
  }

  Set<f> b() {
    return Collections.unmodifiableSet(this.b);
  }
}
