/*
 * Keeps a process-wide, newest-first list of energy tips in memory and writes the whole list back
 * to shared preferences as JSON after every change. The singleton reads the stored list once, on
 * the first getInstance call. addTip prepends a tip, saves, and then notifies the registered
 * listeners outside the lock; markRead saves without notifying anyone. Writing and reading go
 * through one Gson with the same Date adapter.
 */
package com.jallerio.neuriohome;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jallerio.neuriohome.neuriowrapper.model.EnergyTip;
import com.jallerio.neuriohome.utils.Utils;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.util.ArrayList;
import java.util.Date;

/**
 * The energy tips received on this device, newest first. They are kept as JSON under the key
 * "energyTips" in the app's preferences file, so they survive restarts.
 */
public class TipsManager {
    private static final String KEY_TIPS = "energyTips";

    public interface NewTipsListener {
        void onNewTipReceived();
    }

    private static TipsManager self = null;

    private final SharedPreferences preferences;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
            .create();
    private final ArrayList<EnergyTip> tips;
    private final ArrayList<NewTipsListener> listeners = new ArrayList<>();

    private TipsManager(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(Utils.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // The default "[]" makes a first launch parse to an empty list.
        ArrayList<EnergyTip> stored = gson.fromJson(preferences.getString(KEY_TIPS, "[]"),
                new TypeToken<ArrayList<EnergyTip>>() {}.getType());
        // fromJson can return null (for example on an empty string), so an empty list is used
        // instead.
        tips = stored != null ? stored : new ArrayList<EnergyTip>();
    }

    /**
     * Synchronized so that two first callers cannot each build an instance that loads the list on
     * its own.
     */
    public static synchronized TipsManager getInstance(Context context) {
        if (self == null) {
            self = new TipsManager(context);
        }
        return self;
    }

    /**
     * A copy of the list holding the tips themselves, newest first.
     */
    public synchronized ArrayList<EnergyTip> getList() {
        // The list is copied, but the EnergyTip objects in it are shared: markRead on one of them
        // changes the tip held here.
        return new ArrayList<>(tips);
    }

    public synchronized int getTipsCount() {
        return tips.size();
    }

    public synchronized int getUnreadTipsCount() {
        int count = 0;
        for (EnergyTip tip : tips) {
            if (!tip.isSeen) {
                count++;
            }
        }
        return count;
    }

    /**
     * Marks the tip read and saves. Listeners are not told.
     */
    public synchronized void markRead(EnergyTip tip) {
        if (tip == null || tip.isSeen) {
            return;
        }
        tip.setSeen();
        save();
    }

    /**
     * Puts the tip first, saves, then tells the listeners.
     */
    public void addTip(EnergyTip tip) {
        ArrayList<NewTipsListener> toTell;
        synchronized (this) {
            // Index 0 keeps the list newest first.
            tips.add(0, tip);
            save();
            // The listeners are copied under the lock and called after it is released, so a
            // listener may add or remove listeners or call back into this class.
            toTell = new ArrayList<>(listeners);
        }
        for (NewTipsListener listener : toTell) {
            listener.onNewTipReceived();
        }
    }

    public synchronized boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public synchronized void addNewTipsListener(NewTipsListener listener) {
        // Null and already registered listeners are ignored, so a listener is notified at most
        // once per tip.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeNewTipsListener(NewTipsListener listener) {
        listeners.remove(listener);
    }

    private void save() {
        // commit writes synchronously on the calling thread, and the full list is serialized again
        // on every change.
        preferences.edit().putString(KEY_TIPS, gson.toJson(tips)).commit();
    }
}
