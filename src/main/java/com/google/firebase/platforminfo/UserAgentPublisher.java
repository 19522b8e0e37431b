package com.google.firebase.platforminfo;

/**
 * The user-agent string built from the registered library versions.
 */
public interface UserAgentPublisher {
  String getUserAgent();
}
