/*
 * Builds DefaultUserAgentPublisher directly, without a component runtime, to check how injected
 * and registry versions are joined.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.*;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class UserAgentTest {
  /**
   * LinkedHashSet keeps insertion order, so the joined string always has x/1 before y/2.
   */
  private static final Set<LibraryVersion> INJECTED =
      new LinkedHashSet<>(List.of(LibraryVersion.create("x", "1"), LibraryVersion.create("y", "2")));

  @Test
  public void joinsInjectedVersionsAloneWhileTheRegistryIsEmpty() {
    assertEquals("x/1 y/2",
        new DefaultUserAgentPublisher(INJECTED, GlobalLibraryVersionRegistrar.getInstance()).getUserAgent());
  }

  @Test
  public void appendsRegistryVersionsAfterOneSpace() {
    // An anonymous subclass supplies one registry entry without touching the shared singleton; z/3
    // follows the injected part after one space.
    GlobalLibraryVersionRegistrar registrar = new GlobalLibraryVersionRegistrar() {
      @Override
      Set<LibraryVersion> getRegisteredVersions() {
        return Set.of(LibraryVersion.create("z", "3"));
      }
    };
    assertEquals("x/1 y/2 z/3", new DefaultUserAgentPublisher(INJECTED, registrar).getUserAgent());
  }
}
