/*
 * Stands in for the system when tests start services under Robolectric. A request is delivered
 * with start or send. After that, runStarted keeps building, starting and idling each service that
 * the work started, while idle alternates between worker loopers and the main looper until both
 * are quiet. A caller therefore sees the final state when the call returns. record and filter give
 * tests the local broadcasts sent along the way.
 */
package com.dalmetia.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part under Robolectric: each intent sent with startService or
 * startForegroundService starts its service, as the manifest declares it, whose work is awaited;
 * the main looper runs until nothing is left.
 */
final class ServiceHost {
    static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        // The same intent both builds the service and is delivered as its command.
        return send(controller, intent);
    }

    static <T extends Service> ServiceController<T> send(ServiceController<T> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        runStarted();
        return controller;
    }

    /**
     * Runs in turn each service that was started, until none is left; one that stopped itself is
     * destroyed, as Android does.
     */
    @SuppressWarnings("unchecked")
    static void runStarted() {
        // Paused AsyncTasks run their background work inline, so it is done by the time idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Polling again after each service catches the services that its work started in turn.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            try {
                Class<Service> service = (Class<Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<Service> controller = Robolectric.buildService(service, next).create();
                controller.startCommand(0, 1);
                idle();
                // A service that called stopSelf gets onDestroy here; one that did not is left
                // created.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                }
            } catch (ClassNotFoundException e) {
                // An unknown component class fails the test.
                throw new AssertionError(e);
            }
        }
    }

    private static Intent nextStarted() {
        // Idling first lets pending work start its services before the queue is read.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Waits for the work queued on every worker thread and runs the main looper, until both are
     * idle.
     */
    static void idle() {
        // Repeats because each side may post new work to the other.
        do {
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Waits for the work queued on every worker thread; what it posts to the main looper waits.
     */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is idled by the caller, and a looper whose thread has ended can no
            // longer run work.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Every local broadcast of these actions, in the order it came.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter(actions));
        // The list keeps growing as broadcasts arrive, so tests read it after each request.
        return received;
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
