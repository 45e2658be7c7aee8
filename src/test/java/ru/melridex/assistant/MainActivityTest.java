/*
 * Checks MainActivity's start-up wiring: one plugin on the engine, five channels that each answer
 * an unknown method as not implemented, and hardwareId read from the android_id secure setting.
 */
package ru.melridex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.android.FlutterFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsAndChannelsAndAnswersHardwareId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(1, activity.engine.plugins.size());
        DartSide dart = new DartSide(activity);
        assertEquals("a1b2c3", dart.call("monolith/device", "hardwareId", null).value());
        for (String channel : new String[]{"monolith/backup", "monolith/ocr", "monolith/update", "monolith/device", "monolith/keystore"}) {
            DartSide.Reply reply = dart.call(channel, "nothing", null);
            assertTrue(channel, reply.arrived);
            // arrived true with a null envelope means the handler answered not implemented, as
            // opposed to never answering.
            assertNull(channel, reply.envelope);
        }
    }

    @Test
    public void hardwareIdIsEmptyWithoutAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // A missing android_id is answered as an empty string, not as null.
        assertEquals("", new DartSide(activity).call("monolith/device", "hardwareId", null).value());
    }

    @Test
    public void hostedFragmentWithItsFlagSetKeepsPluginsUnregistered() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().flutterFragment = new FlutterFragment();
        // Marking the fragment's engine as host-provided makes create add no plugins to it.
        controller.get().flutterFragment.delegate.isFlutterEngineFromHost = true;
        assertTrue(controller.create().get().engine.plugins.isEmpty());
    }
}
