/*
 * A value pairing a library name with its version; AutoValue generates the concrete class, so
 * equality, hashing and printing come from both fields.
 */
package com.google.firebase.platforminfo;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
abstract class LibraryVersion {
   /**
    * Both arguments must be non-null, or AutoValue_LibraryVersion throws NullPointerException.
    */
   static LibraryVersion create(String libraryName, String version) {
      return new AutoValue_LibraryVersion(libraryName, version);
   }

   @Nonnull
   public abstract String getLibraryName();

   @Nonnull
   public abstract String getVersion();
}
