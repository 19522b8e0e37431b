/*
 * Builds a user-agent string of space-separated name/version tokens from two sources: the set of
 * LibraryVersion values the container injects, and whatever the process-wide registrar holds at
 * call time. component() declares a dependency on that whole set and hands construction to a
 * factory. Registry tokens always follow the injected ones.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String libraryVersionsUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
    // The injected versions are joined once here. Only the registry part is rebuilt on each
    // getUserAgent() call.
    this.libraryVersionsUserAgent = toUserAgent(libraryVersions);
    this.registrar = registrar;
  }

  public static Component<UserAgentPublisher> component() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(DefaultUserAgentPublisherFactory.getInstance());
    return builder.build();
  }

  /**
   * Joins entries in the set's iteration order, e.g. {a 1, b 2} gives "a/1 b/2"; an empty set
   * gives "".
   */
  private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraryVersions.iterator();

    while(iterator.hasNext()) {
          LibraryVersion libraryVersion = iterator.next();
          builder.append(libraryVersion.getLibraryName()).append('/').append(libraryVersion.getVersion());
          // The space goes only between entries, so the string never ends with one.
          if (iterator.hasNext()) {
             builder.append(' ');
          }
       }

    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    // The space is added only when the registry has entries, e.g. "a/1" plus registered c 3 gives
    // "a/1 c/3".
    return this.registrar.getRegisteredVersions().isEmpty() ? this.libraryVersionsUserAgent
        : this.libraryVersionsUserAgent + ' ' + toUserAgent(this.registrar.getRegisteredVersions());
  }
}
