package com.google.firebase.p;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
abstract class f {
   /**
    * Both arguments must be non-null, or a_2 throws NullPointerException.
    */
   static f a(String libraryName, String version) {
      return new a_2(libraryName, version);
   }

   @Nonnull
   public abstract String b();

   @Nonnull
   public abstract String c();
}
