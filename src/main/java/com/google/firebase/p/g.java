package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class g implements ComponentFactory {
  private final String a;
  private final h.a_2<Context> b;

  private g(String libraryName, h.a_2<Context> extractor) {
    this.a = libraryName;
    this.b = extractor;
  }

  public static ComponentFactory b(String libraryName, h.a_2<Context> extractor) {
    return new g(libraryName, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    Context context = (Context)container.get(Context.class);
    // The version is worked out when the component is created, by the extractor reading the
    // container's Context. The library name is fixed at registration.
    return f.a(this.a, this.b.a(context));
  }
}
