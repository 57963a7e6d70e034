/*
 * Stands in for the platform side of the app process in tests. It keeps one live instance per
 * service class, registers the cache and audio services for bindService, and feeds started intents
 * to onStartCommand. It also idles the main looper and each IntentService worker looper again and
 * again until nothing is pending. Tests call service or start first, then settle or waitFor after
 * each action; addMedia and rows help the screen tests, and ManagedDialogs replaces Robolectric's
 * dialog handling on Activity.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric: creates the services that the app starts or binds,
 * hands them the started intents and waits for their work.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion-ordered, so settle visits worker loopers in the order the services were created.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
    /**
     * Start ids grow by one per delivery, so a service that stops itself by start id sees the
     * newest one.
     */
    private int startId;

    /**
     * A new app process: no local broadcast receivers are left over from an earlier test.
     */
    Host() {
        try {
            // Clearing the private singleton field makes the next getInstance create a fresh
            // manager; if the field is absent, the constructor throws AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The running instance of a service, created on first use and registered for bindService.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Created only, not started or bound; later calls return this same object, so state
            // set on it lasts as long as the Host.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            ComponentName component = new ComponentName(app, type);
            if (type == AudioService.class) {
                // the screens bind it with its START or PLAY intent
                shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));
            } else if (type == AudioCacheService.class) {
                Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.START", null, app, type);
                // Unlike AudioService, the cache service is registered for one intent, the START
                // action aimed at it, and it receives that intent in onBind.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
        }
        return (T) service;
    }

    /**
     * Open a screen as the launcher does, with the services it binds, and let it settle.
     */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // Both services exist before setup, so the binds the screen makes while it is created and
        // started find them.
        service(AudioService.class);
        service(AudioCacheService.class);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /**
     * Hand every started intent to its service and wait until the app has nothing left to do.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            // The main looper runs first so that work it runs can start services; a started intent
            // is delivered and the round begins again before any worker looper is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                continue;
            }
            busy = false;
            // busy stays true when any worker looper had work; the loop ends only after one pass
            // finds no started intent, quiet worker loopers and an idle main looper.
            for (Service service : services.values()) {
                Looper looper = workerLooper(service);
                if ((looper != null) && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // a job that ended just before its looper was looked at may have posted to the main looper
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Settle until the condition holds, for work on the app's own threads; fails after five seconds.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each round settles and then tests the condition, and sleeps 10 ms on failure so
            // threads outside the loopers, such as network downloads, can progress; the deadline
            // is checked only after a failed condition.
            settle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Lets every track of the playlist play for the given time in ms, as the device's decoder would.
     * A bundled track's data source is its descriptor, offset and length, named here by its offset.
     */
    void addMedia(Playlist playlist, int duration) throws IOException {
        // The transform turns a descriptor source into the key asset@offset, and the player builds
        // its key through the same transform, so media added here is found when the track is
        // opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            DataSource source = DataSource.toDataSource(item.path);
            if (item.isAsset()) {
                // Bundled tracks are opened under the playlist's folder, and the descriptor is
                // closed once its source key is built.
                try (AssetFileDescriptor afd = app.getAssets().openFd(playlist.folder + "/" + item.path)) {
                    source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            // Each track gets the given duration and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /**
     * The titles of a screen's track rows.
     */
    static List<String> rows(Activity screen) {
        // Reads titles from the adapter, not from laid-out rows, so rows outside the window are
        // included.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // The service class comes from the intent's explicit component, and the instance comes
            // from service, which creates it on first delivery if needed.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Looper workerLooper(Service service) {
        // Only an IntentService has a worker looper; for other services, null tells settle there
        // is nothing to idle.
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An activity's managed dialogs as the device has them (robolectric.properties): Robolectric's own
     * are never dismissed by removeDialog, prepared again by showDialog, or saved and restored.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Device {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Device.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Device.class, realActivity).removeDialog(id);
        }
    }
}
