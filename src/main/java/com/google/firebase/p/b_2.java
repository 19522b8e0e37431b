package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory {
   /**
    * Holds no state, so one shared instance is returned by b() for every registration.
    */
   private static final b_2 a = new b_2();

   private b_2() {
   }

   public static ComponentFactory b() {
      return a;
   }

   @Override
   public Object create(ComponentContainer container) {
      return new c_2(container.setOf(f.class), d_2.a());
   }
}
