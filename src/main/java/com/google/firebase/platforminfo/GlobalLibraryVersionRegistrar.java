package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide registry of library versions that DefaultUserAgentPublisher appends to the
 * injected ones.
 */
class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
  private final Set<LibraryVersion> versions = new HashSet<>();

  static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  Set<LibraryVersion> getRegisteredVersions() {
    return Collections.unmodifiableSet(this.versions);
  }
}
