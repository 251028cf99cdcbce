/*
 * Stand-in for the phone's system around the app, under Robolectric: it launches the launcher
 * activity of the manifest, runs the main looper in step with the clock, opens the app's activities
 * that the app starts (and hands results back, and resumes the one below when one finishes), grants
 * a requested permission as a user does, keeps the intents meant for other apps, and passes on a
 * finger's taps, flings and pinches. It prints each activity that opens and, when given a folder,
 * writes a PNG of each screen there.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> startedFor = new ArrayDeque<>();

    /** Intents that no activity of the app handles: mail, browser, store, share. */
    public final List<Intent> outsideIntents = new ArrayList<>();

    private ShadowActivity.PermissionsRequest answeredRequest;

    private final File screens;
    private int screenCount;

    public Device(File screens) {
        this.screens = screens;
        // A phone draws a frame at each vsync as its clock goes on, so animations take their time.
        ShadowChoreographer.setPaused(true);
        // Its gallery keeps photos by path, its system asks for permissions, and its other apps take
        // mail, web pages, store pages and shares; an intent that none takes fails with
        // ActivityNotFoundException.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ShadowContentResolver.registerProviderInternal("media", new host.HostMediaStore());
        addOtherApp("org.robolectric.permissioncontroller", "GrantPermissions", "android.content.pm.action.REQUEST_PERMISSIONS", null, null);
        addOtherApp("phone.apps", "Mail", Intent.ACTION_SENDTO, "mailto", null);
        addOtherApp("phone.apps", "Browser", Intent.ACTION_VIEW, "http", null);
        addOtherApp("phone.apps", "Browser", Intent.ACTION_VIEW, "https", null);
        addOtherApp("phone.apps", "Store", Intent.ACTION_VIEW, "market", null);
        addOtherApp("phone.apps", "Share", Intent.ACTION_SEND, null, "image/*");
    }

    private static void addOtherApp(String packageName, String name, String action, String scheme, String type) {
        ComponentName component = new ComponentName(packageName, packageName + "." + name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private static HttpServer server;

    /** Starts stubs/server in this process, on the port the app's Config names, unless it runs already. */
    public static void startServer() throws IOException {
        try {
            server = StubServer.start(18080, Paths.get(System.getProperty("stub.data", "stubs/server/data")));
        } catch (BindException e) {
            // The server runs already.
        }
    }

    /** Stops the server that startServer started. */
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Opens the launcher activity of the manifest, as the home screen does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(app, info.activityInfo.name));
        open(intent, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for the given time, following the activities as a phone does. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds; false if it did not within the time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private long lastStep = System.nanoTime();

    /** Moves the looper's clock on by the real time since the last step, running what falls due. */
    private void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime();
        long elapsed = Math.min(100, Math.max(1, (now - lastStep) / 1000000));
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(elapsed, TimeUnit.MILLISECONDS);
        follow();
    }

    private void follow() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                // Answered above, as the user answers the system's permission dialog.
            } else if (isOwn(started.intent)) {
                startedFor.push(started);
                open(started.intent, started.requestCode);
            } else {
                outsideIntents.add(started.intent);
                System.out.println("Opens outside the app: " + started.intent);
            }
        } else if (top.isFinishing()) {
            close();
        }
    }

    private boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private void open(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(controller);
            controller.setup();
            System.out.println("Opened " + type.getSimpleName());
            screenshot();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close() {
        ActivityController<? extends Activity> closing = stack.pop();
        Activity finished = closing.get();
        closing.pause().stop().destroy();
        System.out.println("Closed " + finished.getClass().getSimpleName());
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity.IntentForResult request = startedFor.pop();
        stack.peek().restart();
        if (request.requestCode >= 0) {
            ShadowActivity finishedShadow = shadowOf(finished);
            shadowOf(top()).receiveResult(request.intent, finishedShadow.getResultCode(), finishedShadow.getResultIntent());
        }
        stack.peek().resume();
        screenshot();
    }

    /** A finger's tap on the view: down, then up, at its middle. */
    public void tap(View view) {
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /** A finger on the screen: a path of (time offset ms, x, y) points, from down to up. */
    public void touch(Activity activity, float[]... path) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + (long) path[i][0], action, path[i][1], path[i][2], 0));
        }
        step();
    }

    /** Two taps at the middle of the screen, a tenth of a second apart. */
    public void doubleTap(Activity activity) {
        float x = activity.getWindow().getDecorView().getWidth() / 2f, y = activity.getWindow().getDecorView().getHeight() / 2f;
        touch(activity, new float[] { 0, x, y }, new float[] { 40, x, y });
        run(100);
        touch(activity, new float[] { 0, x, y }, new float[] { 40, x, y });
    }

    /** A quick swipe across the upper middle of the screen, to the right when dx is positive. */
    public void fling(Activity activity, float dx) {
        float x = activity.getWindow().getDecorView().getWidth() / 2f, y = activity.getWindow().getDecorView().getHeight() / 3f;
        touch(activity, new float[] { 0, x - dx / 2, y }, new float[] { 20, x, y }, new float[] { 40, x + dx / 2, y });
    }

    /** Two fingers that move apart (factor above 1) or together about the middle of the screen. */
    public void pinch(Activity activity, float factor) {
        float x = activity.getWindow().getDecorView().getWidth() / 2f, y = activity.getWindow().getDecorView().getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        float from = 100, to = 100 * factor;
        activity.dispatchTouchEvent(twoFingers(down, down, MotionEvent.ACTION_DOWN, 1, x, y, from));
        activity.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(twoFingers(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / 10));
        }
        activity.dispatchTouchEvent(twoFingers(down, down + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to));
        activity.dispatchTouchEvent(twoFingers(down, down + 250, MotionEvent.ACTION_UP, 1, x, y, to));
        step();
    }

    private static MotionEvent twoFingers(long down, long time, int action, int count, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread : spread);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The user leaves for the other app that the top activity opened and comes back. */
    public void returnFromOutside() {
        stack.peek().pause().stop().restart().resume();
    }

    /** Writes a PNG of the top screen, when a folder was given. */
    public void screenshot() {
        if (screens == null || top() == null) {
            return;
        }
        View view = top().getWindow().getDecorView();
        if (view.getWidth() == 0) {
            // A screen that just opened is laid out at the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, top().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
