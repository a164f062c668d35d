package com.fenmeren.shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenmeren.shared.main.AbsActivity;
import com.fenmeren.shared.main.ProfileListActivity;
import com.telnovio.main.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric: starts the splash, opens each screen the
 * app starts with its own intents, returns results to the screen that asked for them, and keeps
 * intents meant for other apps (Messaging, Contacts, Calendar, browser) for the caller to read.
 */
public final class Host {
    /**
     * A screen on the stack and the request code it was started with; -1 means a plain start with
     * no result expected.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Keeps a screen's Activity.finishActivity calls, which Robolectric leaves to the system, so the
     * host closes the screen started for that request (given in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class FinishRequests extends ShadowActivity {
        /**
         * Request codes in call order; finishRequested consumes each one once.
         */
        private final List<Integer> requestCodes = new ArrayList<>();

        @Implementation
        protected void finishActivity(int requestCode) {
            requestCodes.add(requestCode);
        }
    }

    /**
     * Bottom first; the last entry is the screen on top.
     */
    private final List<Entry> stack = new ArrayList<>();
    /** Intents sent to other apps, oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /** Names of the screens opened, in order. */
    public final List<String> opened = new ArrayList<>();
    /** The outside app's request that {@link #answer} answers. */
    private ShadowActivity.IntentForResult pendingOutsideRequest;

    /** Clears the app's static state left by an earlier run in this process. */
    public static void resetStatics() {
        // Each name must match a field in the app; a renamed field fails every test through
        // setStatic's AssertionError.
        setStatic(AbsActivity.class, "logged", Boolean.FALSE);
        setStatic(AbsActivity.class, "screen_off", null);
        setStatic(ProfileListActivity.class, "GLOBAL", null);
        setStatic(ProfileListActivity.class, "selected_profile", null);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the target object is null.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app from its start screen and lets the splash timer run out. */
    public Activity start() {
        resetStatics();
        open(Robolectric.buildActivity(SplashScreenActivity.class), -1);
        // Moves the paused main looper's clock on by a second so the splash's delayed work runs; a
        // longer splash delay would leave the splash on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return settle();
    }

    /** Opens a screen directly (for a test that starts inside the app). */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        open(Robolectric.buildActivity(type, intent), -1);
        return type.cast(settle());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("top screen is " + (top == null ? "none" : top.getClass().getSimpleName())
                    + ", not " + type.getSimpleName());
        }
        return (T) top;
    }

    /** Runs the main looper and opens or closes screens until nothing more happens. */
    public Activity settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            // One kind of change per pass, because || stops at the first true; loops until a pass
            // runs the looper and finds nothing to do.
            changed = openStarted() || finishRequested() || closeFinished();
        }
        return top();
    }

    /** Waits, running the main looper, until the condition holds (background work, callbacks). */
    public Activity waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock limit, since background threads run in real time, outside the
        // looper.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return top();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads time to post their results between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Returns a result from an outside app (a contact picked, say) to the screen that asked. */
    public Activity answer(int resultCode, Intent data) {
        // Assumes the screen that asked is still on top; an empty stack throws here.
        Entry top = stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult request = pendingOutsideRequest;
        if (request == null) throw new AssertionError("no outside request pending");
        pendingOutsideRequest = null;
        // Pausing around the result matches device order: onActivityResult arrives before
        // onResume.
        top.controller.pause();
        shadowOf(top.controller.get()).callOnActivityResult(request.requestCode, resultCode, data);
        top.controller.resume();
        return settle();
    }

    /** Turns the screen off and on, and brings the app back, as the device would. */
    public Activity screenOffAndOn() {
        top().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        return leaveAndReturn();
    }

    /** Leaves the app to another one (Home) and comes back. */
    public Activity leaveAndReturn() {
        Entry entry = stack.get(stack.size() - 1);
        entry.controller.pause().stop();
        // Runs the work posted by onStop before the screen comes back.
        shadowOf(Looper.getMainLooper()).idle();
        entry.controller.restart().start().resume();
        return settle();
    }

    private void open(ActivityController<? extends Activity> controller, int requestCode) {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller;
        // A screen that finished itself while stopped (e.g. relaunch from onActivityResult) is not paused again.
        boolean pausedTop = top != null && top.get().isResumed();
        // The screen below is paused before the new one is created, as on a device.
        if (pausedTop) top.pause();
        controller.create();
        if (controller.get().isFinishing()) {
            // Finished in onCreate: it never starts, and the screen below resumes.
            opened.add(controller.get().getClass().getSimpleName());
            controller.destroy();
            if (pausedTop) top.resume();
            return;
        }
        controller.start().postCreate(null).resume().visible();
        // The old top is stopped only after the new screen resumes; if it finished meanwhile,
        // closeFinished closes it instead.
        if (pausedTop && !top.get().isFinishing()) top.stop();
        stack.add(new Entry(controller, requestCode));
        controller.get().invalidateOptionsMenu();
        // Runs the menu work posted by invalidateOptionsMenu before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(controller.get().getClass().getSimpleName());
    }

    private boolean openStarted() {
        // Top down, and only one started intent per call; settle calls again for the rest.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) continue;
            Intent intent = started.intent;
            Class<? extends Activity> type = appActivity(intent);
            if (type == null) {
                outside.add(intent);
                // Only a request for a result becomes pending, and a later one replaces an
                // unanswered earlier one.
                if (started.requestCode >= 0) pendingOutsideRequest = started;
                return true;
            }
            // Closes the highest instance of the target and everything above it, that instance
            // included, before a new one opens.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(type);
            open(Robolectric.buildActivity(type, intent), started.requestCode);
            return true;
        }
        return false;
    }

    private void clearTop(Class<? extends Activity> type) {
        int index = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass() == type) index = i;
        }
        if (index < 0) return;
        while (stack.size() > index) {
            Entry entry = stack.remove(stack.size() - 1);
            boolean resumed = entry.controller.get().isResumed();
            entry.controller.get().finish();
            // A screen that is not resumed is not paused and stopped again before it is destroyed.
            if (resumed) entry.controller.pause().stop();
            entry.controller.destroy();
        }
    }

    private boolean finishRequested() {
        for (int i = 1; i < stack.size(); i++) {
            Object below = Shadow.extract(stack.get(i - 1).controller.get());
            Activity above = stack.get(i).controller.get();
            // Integer.valueOf makes remove drop the value, not the element at that index; the code
            // must equal the request code the screen above was started with.
            if (below instanceof FinishRequests && ((FinishRequests) below).requestCodes.remove(
                    Integer.valueOf(stack.get(i).requestCode)) && !above.isFinishing()) {
                above.finish();
                return true;
            }
        }
        return false;
    }

    private boolean closeFinished() {
        // Top down, closing one finished screen per call.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                entry.controller.pause();
                if (i > 0) {
                    Entry below = stack.get(i - 1);
                    // Only a screen started with a request code of 0 or more returns a result to
                    // the one below.
                    if (entry.requestCode >= 0) {
                        ShadowActivity shadow = shadowOf(activity);
                        shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode,
                                shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (!below.controller.get().isFinishing()) below.controller.restart().start().resume();
                    // The screen below relaunched itself: as on a device, its new screen comes up before this one stops.
                    else while (openStarted()) shadowOf(Looper.getMainLooper()).idle();
                }
                // Stopped and destroyed only after the screen below has resumed, as on a device.
                entry.controller.stop().destroy();
            } else {
                entry.controller.destroy();
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        // An intent with no component, or one whose class is not on the test classpath, goes to
        // another app.
        if (intent.getComponent() == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
