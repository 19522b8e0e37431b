package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
  private final String a;
  private final d_2 b;

  c_2(Set<f> libraryVersions, d_2 registry) {
    // The injected versions are joined once here. Only the registry part is rebuilt on each a()
    // call.
    this.a = d(libraryVersions);
    this.b = registry;
  }

  public static Component<i> b() {
    Component.Builder builder = Component.builder(i.class);
    builder.add(Dependency.setOf(f.class));
    builder.factory(b_2.b());
    return builder.build();
  }

  /**
   * Gives "name/version" entries joined by single spaces, with no trailing space. For example,
   * entries (x,1) and (y,2) give "x/1 y/2".
   */
  private static String d(Set<f> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator i = libraryVersions.iterator();

    while(i.hasNext()) {
          f libraryVersion = (f)i.next();
          builder.append(libraryVersion.b()).append('/').append(libraryVersion.c());
          if (i.hasNext()) {
             builder.append(' ');
          }
       }

    return builder.toString();
  }

  @Override
  public String a() {
    // The extra space is added only when the registry set has entries, so no dangling separator
    // appears.
    return this.b.b().isEmpty() ? this.a : this.a + ' ' + d(this.b.b());
  }
}
