package com.google.firebase.p;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of com.google.firebase.p: library versions registered as components, joined into
 * one user-agent string. Run: mvn test -Dtest=UserAgentExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class UserAgentExampleTest {
  @Test
  public void printsTheUserAgentOfTheRegisteredLibraries() {
    Context context = RuntimeEnvironment.getApplication();
    ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
        .addComponent(Component.of(context, Context.class))
        .addComponent(h.a("screenlighter", "1.0"))
        .addComponent(h.a("kotlin", e.a()))
        .addComponent(h.b("android-target-sdk", c -> String.valueOf(c.getApplicationInfo().targetSdkVersion)))
        .addComponent(c_2.b())
        .build();
    String userAgent = runtime.get(i.class).a();
    System.out.println(userAgent);

    List<String> entries = Arrays.asList(userAgent.split(" "));
    assertEquals(3, entries.size());
    assertTrue(entries.containsAll(List.of("screenlighter/1.0", "kotlin/" + e.a(), "android-target-sdk/34")));
  }
}
