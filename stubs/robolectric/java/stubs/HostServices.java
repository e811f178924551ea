/*
 * Stand-in for Android's service manager under Robolectric, which only records startService and
 * stopService: run() creates each started service, delivers its start commands, destroys it when
 * it stops, and reports the services in the foreground through ActivityManager.getRunningServices.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HostServices {

    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private HostServices() {
    }

    /** Delivers every start and stop the app asked for since the last call; true if there was one. */
    public static boolean run() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean any = false;
        for (Intent intent; (intent = application.getNextStartedService()) != null; any = true) {
            start(intent);
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; any = true) {
            ServiceController<? extends Service> controller = running.remove(className(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        return any;
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Forgets the services of the previous test: each test starts a new app. */
    public static void reset() {
        running.clear();
        startId = 0;
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = className(intent);
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        ShadowService shadow = shadowOf(controller.get());
        if (shadow.isStoppedBySelf()) {
            running.remove(name);
            controller.destroy();
        }
    }

    private static String className(Intent intent) {
        ComponentName component = intent.getComponent();
        return component == null ? intent.getAction() : component.getClassName();
    }

    /** ActivityManager's view of the services: those started, foreground once they called startForeground. */
    @Implements(ActivityManager.class)
    public static class RunningServices extends ShadowActivityManager {

        @Implementation
        @Override
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
            for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet()) {
                ShadowService shadow = shadowOf(entry.getValue().get());
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(RuntimeEnvironment.getApplication(), entry.getKey());
                info.started = true;
                info.foreground = shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
                infos.add(info);
            }
            return infos.subList(0, Math.min(maxNum, infos.size()));
        }
    }
}
