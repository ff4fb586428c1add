package com.teldalio.library;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset, so the
 * receivers of one test's activities and services would hear the next test's broadcasts.
 */
public final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
