package com.google.firebase.p;

import static org.junit.Assert.*;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class UserAgentTest {
  private static final Set<f> INJECTED = new LinkedHashSet<>(List.of(f.a("x", "1"), f.a("y", "2")));

  @Test
  public void joinsInjectedVersionsAloneWhileTheRegistryIsEmpty() {
    assertEquals("x/1 y/2", new c_2(INJECTED, d_2.a()).a());
  }

  @Test
  public void appendsRegistryVersionsAfterOneSpace() {
    d_2 registry = new d_2() {
      @Override
      Set<f> b() {
        return Set.of(f.a("z", "3"));
      }
    };
    assertEquals("x/1 y/2 z/3", new c_2(INJECTED, registry).a());
  }
}
