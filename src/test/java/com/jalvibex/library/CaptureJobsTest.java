package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.standin.StandInServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Frames, secure views, touches and the view tree, with the SDK run as on a device whose native
 * library loaded and that has an AVC encoder (Robolectric's codec, which takes frames and writes
 * nothing, so no video is glued). Without the SDK's native library, as the program runs here, it
 * reports NoVideoReason.UnsupportedDevice and records no frames. Robolectric empties the main
 * looper after each test, which ends the frame loop the SDK keeps there, so the frame test runs
 * first, in the test that launches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureJobsTest {
    private StandInServer server;

    @Before
    public void launch() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 480, 480);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {21}).build()).build());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> { }));
        NativeLibLoader.nativeLoaded = true;
        server = LaunchedSdk.launch();
    }

    @Test
    public void frameMasksTheSecureView() throws Exception {
        View[] halves = showHalves();
        JalvibexInternal.addSecureView(halves[0]);
        JalvibexInternal.addSecureRectangle(new Rect(240, 0, 320, 100));

        Bitmap frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            frame = ScreenCaptureManager.getInstance().getLatestBitmaps().get(0);
            if (frame != null && frame.getPixel(frame.getWidth() * 3 / 4, frame.getHeight() / 2) != Color.GREEN) {
                frame = null;
            }
        }
        assertNotNull(frame);
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() / 4, frame.getHeight() / 2));
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() * 7 / 8, 50));
        JalvibexInternal.removeAllSecureRectangles();
    }

    @Test
    public void tapReachesTheBundle() throws Exception {
        View[] halves = showHalves();
        long now = SystemClock.uptimeMillis();
        View decor = halves[0].getRootView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 50, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 50, 0));

        String touches = LaunchedSdk.upload(server, "tap").readBundleEntry("touches.json");
        assertTrue(touches, touches.contains("Begin") && touches.contains("End"));
    }

    @Test
    public void moveOfAFingerNotSeenGoingDownBeginsThatFinger() throws Exception {
        View decor = showHalves()[0].getRootView();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pointers[i].id = i;
            at[i].x = 40 + 160 * i;
            at[i].y = 50;
        }
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger goes down while the app has the capture paused, so its first recorded
        // event is a move.
        JalvibexInternal.pause();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        JalvibexInternal.resume();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 2, MotionEvent.ACTION_MOVE, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));

        JSONArray events = new JSONObject(LaunchedSdk.upload(server, "late finger").readBundleEntry("touches.json")).getJSONArray("events");
        Set<Integer> begunAt = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            if ("Begin".equals(events.getJSONObject(i).optString("type"))) {
                begunAt.add(events.getJSONObject(i).getInt("x"));
            }
        }
        assertEquals(events.toString(), 2, begunAt.size());
    }

    @Test
    public void multiTouchMovesKeepEachPointersForce() throws Exception {
        View decor = showHalves()[0].getRootView();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i].x = 40 + 160 * i;
            at[i].y = 50;
            at[i].pressure = 0.25f + 0.5f * i;
        }
        long now = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            at[0].y = at[1].y = 50 + 20 * Math.min(step, 2);
            int count = step == 0 || step == 4 ? 1 : 2;
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + step, actions[step], count, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }

        JSONArray events = new JSONObject(LaunchedSdk.upload(server, "pinch").readBundleEntry("touches.json")).getJSONArray("events");
        JSONObject lastMove = null;
        for (int i = 0; i < events.length(); i++) {
            if ("Move".equals(events.getJSONObject(i).optString("type"))) {
                lastMove = events.getJSONObject(i);
            }
        }
        assertEquals(0.75, lastMove.getDouble("force"), 0.001);
    }

    @Test
    public void viewTreeInTheBundleHoldsTheAppsView() throws Exception {
        View[] halves = showHalves();
        halves[1].setTag("grid-preview");
        JalvibexInternal.captureViewHierarchy();

        String viewTree = LaunchedSdk.upload(server, "view tree").readBundleEntry("viewtree.json");
        assertTrue(viewTree, viewTree.contains("grid-preview"));
    }

    /** Shows an activity whose left half is red and right half green. */
    private static View[] showHalves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        View[] halves = {new View(activity), new View(activity)};
        halves[0].setBackgroundColor(Color.RED);
        halves[1].setBackgroundColor(Color.GREEN);
        for (View half : halves) {
            row.addView(half, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        activity.setContentView(row);
        ShadowLooper.idleMainLooper();
        return halves;
    }
}
