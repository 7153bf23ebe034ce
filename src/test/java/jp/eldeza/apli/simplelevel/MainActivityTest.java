/*
 * Robolectric tests drive MainActivity through its lifecycle with an ActivityController, feed it
 * built accelerometer and magnetic sensor events, and read private state (view, thread, keisya) by
 * reflection. For the drawing tests, a proxy SurfaceHolder is put into the view before launch; it
 * hands the drawing thread canvases backed by bitmaps and counts locks and posts, so frames can be
 * checked pixel by pixel from the test thread. The order matters: create() builds the activity and
 * registers the shadow sensors, drawOnBitmaps() must come before launch(), and endThread() stops
 * the thread after each test.
 */
package jp.eldeza.apli.simplelevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private ShadowSensorManager sensors;
    /**
     * Only sensors added to the shadow manager in create() exist for the activity; hasListener
     * checks run against these two objects.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    // Frames drawn through the bitmap surface; the drawing thread writes them.
    private final AtomicInteger locks = new AtomicInteger();
    /**
     * Counts unlockCanvasAndPost calls, while locks counts every lockCanvas call, including those
     * that return null.
     */
    private final AtomicInteger posts = new AtomicInteger();
    private Bitmap drawing;
    /**
     * Volatile because the drawing thread writes it and the test thread reads it in nextFrame().
     */
    private volatile Bitmap lastFrame;

    @Before
    public void create() {
        // Only create() runs here, so a test can swap the view's holder before launch() starts and
        // resumes the activity.
        activity = controller.create().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
    }

    @After
    public void endThread() throws Exception {
        // Stops the drawing thread so it does not outlive the test and keep drawing into a proxy
        // holder.
        view().stopThread();
    }

    private void launch() {
        controller.start().postCreate(null).resume().visible();
    }

    /** What setContentView put in the window. */
    private ViewGroup shown() {
        // android.R.id.content is the frame holding setContentView's root, so its child 0 is that
        // root.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainView view() throws Exception {
        return (MainView) field(activity, "view");
    }

    private MainThread thread() throws Exception {
        return (MainThread) field(view(), "thread");
    }

    private int angle() throws Exception {
        return (int) field(thread(), "keisya");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not superclasses, and throws
     * NoSuchFieldException if the name is not declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Magnetic (0, 22, -40), then the accelerometer tilted by degrees about the X axis, times times. */
    private void tilt(double degrees, int times) {
        send(magnetic, 0, 22, -40);
        double rad = Math.toRadians(degrees);
        for (int i = 0; i < times; i++) {
            // Gravity 9.81 is split as (0, g·sin, g·cos); at 30° that is about (0, 4.905, 8.496).
            // The reading is repeated because the filter moves only part of the way per event.
            send(accelerometer, 0, (float) (9.81 * Math.sin(rad)), (float) (9.81 * Math.cos(rad)));
        }
    }

    private void send(Sensor sensor, float... values) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
    }

    private void touch() throws Exception {
        // ACTION_DOWN at (10, 10) with down and event time 0 and no meta state.
        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * Before launch: the thread that the view makes draws on bitmaps instead of Robolectric's
     * surface, which gives no canvas. The first nullFrames locks give none either.
     */
    private void drawOnBitmaps(int nullFrames) throws Exception {
        // The bitmaps match the display size, so the pixel coordinates the tests use are taken
        // from the frame's width and height.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        // The first nullFrames calls return null, standing for a surface that
                        // gives no canvas.
                        if (locks.incrementAndGet() <= nullFrames) return null;
                        // A new bitmap for each frame keeps the frame held in lastFrame from being
                        // drawn over by the next one.
                        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        return new Canvas(drawing);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        // lastFrame is set only on post, so it always holds a finished frame.
                        lastFrame = drawing;
                        posts.incrementAndGet();
                    }
                    // Every other SurfaceHolder method returns null; a method with a primitive
                    // return type would fail with NullPointerException when the proxy result is
                    // unboxed.
                    return null;
                });
        Field field = MainView.class.getDeclaredField("holder");
        field.setAccessible(true);
        field.set(view(), holder);
    }

    /** The first frame drawn wholly after this call. */
    private Bitmap nextFrame() throws InterruptedException {
        // Two more posts are awaited because a frame under way at call time may have begun
        // earlier. With posts at 3, that frame posts as 4, and the one after it, begun after this
        // call, posts as 5.
        int wanted = posts.get() + 2;
        long end = System.currentTimeMillis() + 10_000;
        while (posts.get() < wanted && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue("no frame drawn", posts.get() >= wanted);
        return lastFrame;
    }

    /** Whether a pixel in the box has the colour's hue; lines and text are drawn anti-aliased. */
    private static boolean has(Bitmap frame, int color, int left, int top, int right, int bottom) {
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int pixel = frame.getPixel(x, y);
                boolean same = true;
                // Only blue, green and red are compared (shifts 0, 8, 16), and alpha is ignored.
                // For GREEN, red and blue must be under 0x20 and green at least 0x70; for WHITE
                // all three must be at least 0x70.
                for (int shift = 0; shift < 24; shift += 8) {
                    int want = (color >> shift) & 0xff, got = (pixel >> shift) & 0xff;
                    same &= want == 0 ? got < 0x20 : got >= 0x70;
                }
                if (same) return true;
            }
        }
        return false;
    }

    @Test
    public void launchShowsTheLevelFullScreenAndListensToBothSensors() throws Exception {
        launch();

        assertTrue(shown() instanceof LinearLayout);
        assertTrue(shown().getChildAt(0) instanceof MainView);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertTrue(sensors.hasListener(activity, magnetic));
    }

    @Test
    public void sensorEventsGiveThePitchInWholeDegrees() throws Exception {
        launch();

        tilt(30, 40);
        // A tilt of +30° reads as -30, so the sign is reversed.
        assertEquals(-30, angle());
        tilt(0, 60);
        assertEquals(0, angle());
    }

    @Test
    public void drawsHorizonTiltLineAndAngle() throws Exception {
        drawOnBitmaps(0);
        launch();
        tilt(30, 40);

        Bitmap frame = nextFrame();
        int centreX = frame.getWidth() / 2;
        // The horizon row is taken 114 px above the frame's centre.
        int horizon = frame.getHeight() / 2 - 114;
        // The bottom edge stays the black background.
        assertEquals(Color.BLACK, frame.getPixel(centreX, frame.getHeight() - 5));
        assertTrue(has(frame, Color.WHITE, 0, horizon - 1, 5, horizon + 1));
        assertTrue(has(frame, Color.GREEN, centreX - 1, horizon - 1, centreX + 1, horizon + 1));
        // -30° slopes down to the right on the screen: tan 30° * 100 is about 58.
        assertTrue(has(frame, Color.GREEN, centreX + 99, horizon + 56, centreX + 101, horizon + 60));
        // Yellow text is expected in the band 115 to 155 px from the top, within 200 px of the
        // centre.
        assertTrue(has(frame, Color.YELLOW, centreX - 200, 115, centreX + 200, 155));
    }

    @Test
    public void touchFreezesTheReadingAndASecondTouchThawsIt() throws Exception {
        drawOnBitmaps(0);
        launch();
        tilt(30, 40);

        touch();
        tilt(0, 60);
        // While frozen, the angle keeps the -30 reading even after 60 level readings.
        assertEquals(-30, angle());
        // A frozen reading shows a dark grey background, and after thawing it goes back to black.
        assertEquals(Color.DKGRAY, nextFrame().getPixel(5, 5));

        touch();
        tilt(0, 60);
        assertEquals(0, angle());
        assertEquals(Color.BLACK, nextFrame().getPixel(5, 5));
    }

    @Test
    public void pauseStopAndRestartEndTheThreadAndStartANewOne() throws Exception {
        launch();
        MainThread first = thread();

        controller.pause();
        // Pause removes every listener and clears keep-screen-on.
        assertFalse(sensors.hasListener(activity));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        controller.stop();
        // Checked straight after stop(), so the thread must have ended by the time stop returns.
        assertFalse(first.isAlive());

        controller.restart().resume();
        // A new MainThread object is expected, since a Java thread cannot be started twice.
        assertNotSame(first, thread());
        assertTrue(thread().isAlive());
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertTrue(sensors.hasListener(activity, magnetic));
    }

    private WebView choose(int itemId) {
        Menu menu = new RoboMenu(activity);
        // The menu is filled by the activity itself, so findItem finds only the ids it added.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void privacyPolicyItemLoadsItsPageInTheWebView() {
        launch();

        WebView web = choose(Menu.FIRST);
        assertEquals("https://home.exampleworks.example/android_appli/ex/privacy_policy.html",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void homePageItemLoadsItsPageWithJavaScript() {
        launch();

        WebView web = choose(Menu.FIRST + 1);
        assertEquals("https://home.exampleworks.example/home/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void unknownMenuItemLeavesTheLevelView() throws Exception {
        launch();

        // Id 99 is not among the items the activity creates, so the content must stay the level
        // view.
        activity.onOptionsItemSelected(new RoboMenu(activity).add(Menu.NONE, 99, Menu.NONE, "other"));
        assertSame(view(), shown().getChildAt(0));
    }

    @Test
    public void lowPassFilterMovesTheAngleATenthOfTheWayPerReading() throws Exception {
        launch();

        tilt(0, 60);
        tilt(30, 1);
        // After settling at 0°, a single 30° reading yields only -2, not -30.
        assertEquals(-2, angle());
    }

    @Test
    public void frameWithoutCanvasIsSkippedAndNotPosted() throws Exception {
        drawOnBitmaps(5);
        launch();

        // Waiting for a real frame ensures the five null locks have already passed.
        nextFrame();
        controller.pause().stop();
        // Each lock after the first five posted exactly once, and the null locks posted nothing.
        assertEquals(locks.get() - 5, posts.get());
    }

    @Test
    public void startThreadKeepsTheThreadThatStillRuns() throws Exception {
        launch();
        MainThread running = thread();

        view().startThread();
        // Calling startThread on a running thread keeps the same object.
        assertSame(running, thread());
    }
}
