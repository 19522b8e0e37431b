package com.google.firebase.p;

/**
 * The user-agent string built from the registered library versions.
 */
public interface i {
  String a();
}
