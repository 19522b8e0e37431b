/*
 * Builds the DefaultUserAgentPublisher for the component runtime, handing it every LibraryVersion
 * the container collected into its set plus the process-wide GlobalLibraryVersionRegistrar
 * singleton, so both sources meet in one user-agent string.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class DefaultUserAgentPublisherFactory implements ComponentFactory {
   /**
    * Holds no state, so one shared instance is returned by getInstance() for every registration.
    */
   private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

   private DefaultUserAgentPublisherFactory() {
   }

   public static ComponentFactory getInstance() {
      return INSTANCE;
   }

   @Override
   public Object create(ComponentContainer container) {
      return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class),
            GlobalLibraryVersionRegistrar.getInstance());
   }
}
