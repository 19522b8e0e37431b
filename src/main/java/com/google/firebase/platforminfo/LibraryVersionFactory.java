/*
 * Defers reading a library's version until the container builds the component: it keeps a name and
 * an extractor, and create passes the container's Context to the extractor and wraps the result
 * with the name in a LibraryVersion.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class LibraryVersionFactory implements ComponentFactory {
  private final String libraryName;
  private final LibraryVersionComponent.VersionExtractor<Context> extractor;

  private LibraryVersionFactory(String libraryName, LibraryVersionComponent.VersionExtractor<Context> extractor) {
    this.libraryName = libraryName;
    this.extractor = extractor;
  }

  public static ComponentFactory create(String libraryName, LibraryVersionComponent.VersionExtractor<Context> extractor) {
    return new LibraryVersionFactory(libraryName, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    // LibraryVersionComponent.fromContext declares Context as a required dependency, so the
    // container can supply it here.
    Context context = container.get(Context.class);
    return LibraryVersion.create(this.libraryName, this.extractor.extract(context));
  }
}
