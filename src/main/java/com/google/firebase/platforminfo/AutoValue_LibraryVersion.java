/*
 * Immutable value holder for a library name and version string, both required to be non-null when
 * built. Equality, hashing and the text form all come from those two fields alone, so two
 * instances with the same pair behave as one key in a set or map.
 */
package com.google.firebase.platforminfo;

import javax.annotation.Nonnull;

final class AutoValue_LibraryVersion extends LibraryVersion {
  private final String libraryName;
  private final String version;

  AutoValue_LibraryVersion(String libraryName, String version) {
    // A null name is rejected before the version is checked, so when both are null the exception
    // message names libraryName.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    } else {
      this.libraryName = libraryName;
      if (version == null) {
        throw new NullPointerException("Null version");
      } else {
        this.version = version;
      }
    }
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return this.libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return this.version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      // Compares through the LibraryVersion accessors, so any LibraryVersion with equal name and
      // version counts as equal, whatever its concrete class.
      return this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Mixes the two field hashes using the multiplier 1000003, and int overflow simply wraps.
    // Equal name and version always give the same result, which keeps hashCode consistent with
    // equals.
    h *= 1000003;
    h ^= this.libraryName.hashCode();
    h *= 1000003;
    h ^= this.version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
  }
}
