/*
 * Registers a Context, three library versions (two fixed, one read from the Context) and the
 * publisher in a ComponentRuntime, then checks that the user agent holds exactly those three
 * entries.
 */
package com.google.firebase.platforminfo;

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
 * The example of com.google.firebase.platforminfo: library versions registered as components, joined into
 * one user-agent string. Run: mvn test -Dtest=UserAgentExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class UserAgentExampleTest {
  @Test
  public void printsTheUserAgentOfTheRegisteredLibraries() {
    Context context = RuntimeEnvironment.getApplication();
    // Runnable::run as the executor runs any background work inline on the test thread.
    ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
        .addComponent(Component.of(context, Context.class))
        .addComponent(LibraryVersionComponent.create("screenlighter", "1.0"))
        .addComponent(LibraryVersionComponent.create("kotlin", KotlinDetector.detectVersion()))
        .addComponent(LibraryVersionComponent.fromContext("android-target-sdk",
            c -> String.valueOf(c.getApplicationInfo().targetSdkVersion)))
        .addComponent(DefaultUserAgentPublisher.component())
        .build();
    String userAgent = runtime.get(UserAgentPublisher.class).getUserAgent();
    System.out.println(userAgent);

    // Splits on single spaces because toUserAgent joins entries that way; the registry set is
    // empty, so three injected entries give three parts.
    List<String> entries = Arrays.asList(userAgent.split(" "));
    assertEquals(3, entries.size());
    // Only membership is checked, since the order of the container's set is not relied on.
    assertTrue(entries.containsAll(List.of("screenlighter/1.0", "kotlin/" + KotlinDetector.detectVersion(), "android-target-sdk/34")));
  }
}
