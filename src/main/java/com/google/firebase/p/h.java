package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {
   /**
    * For a version known up front: the f value is built here, at registration.
    */
   public static Component <?> a(String libraryName, String version) {
      return Component.intoSet(f.a(libraryName, version), f.class);
   }

   /**
    * For a version that must be read from Context later, through g and the extractor.
    */
   public static Component <?> b(String libraryName, a_2 <Context> extractor) {
      Component.Builder builder = Component.intoSetBuilder(f.class);
      builder.add(Dependency.required(Context.class));
      builder.factory(g.b(libraryName, extractor));
      return builder.build();
   }

   public interface a_2 <T> {
      String a(T value);
   }
}
