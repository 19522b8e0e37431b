package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {
   /**
    * For a version known up front: the LibraryVersion value is built here, at registration.
    */
   public static Component <?> create(String libraryName, String version) {
      return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
   }

   /**
    * For a version that must be read from Context later, through LibraryVersionFactory and the
    * extractor.
    */
   public static Component <?> fromContext(String libraryName, VersionExtractor <Context> extractor) {
      Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
      builder.add(Dependency.required(Context.class));
      builder.factory(LibraryVersionFactory.create(libraryName, extractor));
      return builder.build();
   }

   public interface VersionExtractor <T> {
      String extract(T value);
   }
}
