package com.talrivel.rhoma_irama_mp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to a test: it runs the services the app starts, one
 * instance a class while that instance has not stopped itself, and records local broadcasts.
 */
final class Host extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<String> bound = new ArrayList<>();
    private int startId;

    /** Records the local broadcasts of these actions. */
    Host(String... actions) {
        // One LocalBroadcastManager serves a process; a new test is a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        listen(actions);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(type);
            if (controller != null) {
                ShadowService shadow = shadowOf(controller.get());
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(type)) {
                    controller.destroy();
                    controller = null;
                }
            }
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            lastStartIds.put(type, ++startId);
            return controller.withIntent(intent).startCommand(0, startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds clients of this service to the given instance; Robolectric lists each bind as a start. */
    void bindTo(Service service) {
        bound.add(service.getClass().getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, service.getClass()), service.onBind(new Intent(app, service.getClass())));
    }

    /** Runs the main looper and the started services until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && !bound.contains(started.getComponent().getClassName())) start(started);
            // the clock moves on a little each round, so layout passes and short delays run
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent waitForBroadcast(String action) {
        waitFor(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
        }
        return null;
    }
}
