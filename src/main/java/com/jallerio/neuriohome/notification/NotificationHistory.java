/*
 * Keeps two newest-first lists of notification events: a full history and the events still
 * outstanding. Each list is cached in memory and persisted to its own private app file as a
 * serialized Java ArrayList. A list is read lazily through readFromFile the first time it is
 * needed, and every mutation rewrites the whole file through saveToFile. instance(Context) creates
 * one shared instance, and later calls to instance() reuse it.
 */
package com.jallerio.neuriohome.notification;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class NotificationHistory {
    /**
     * Used only to open the private files. For the shared instance this is the first non-null
     * context passed to instance(Context).
     */
    private Context context;

    private static final String TAG = NotificationHistory.class.getName();
    private static final String HISTORY_FILE_PATH = "notif-history.json";
    private static final String OUTSTANDING_FILE_PATH = "notif-outstanding.json";

    /**
     * Null means the list has not been read from disk yet. After a load it is never null again,
     * because readFromFile always returns a list.
     */
    private ArrayList<NotificationEvent> history = null;
    private ArrayList<NotificationEvent> outstanding = null;

    /**
     * Created by the first instance(Context) call that passes a non-null context; until then
     * instance() returns null.
     */
    private static NotificationHistory current;

    public NotificationHistory(Context c) {
        this.context = c;
        init();
    }

    public void init() {
        loadOutstanding();
        loadHistory();
    }

    public static NotificationHistory instance() {
        return instance(null);
    }

    public static NotificationHistory instance(Context context) {
        if (current == null && context != null) {
            current = new NotificationHistory(context);
        }
        return current;
    }

    /**
     * Inserting at index 0 keeps both lists newest first. Both files are then rewritten in full,
     * so each event costs two whole-list writes.
     */
    public void addNotificationEvent(NotificationEvent event) {
        loadHistory();
        loadOutstanding();

        history.add(0, event);
        outstanding.add(0, event);

        storeOutstanding();
        storeHistory();
    }

    /**
     * Returns the cached list itself, not a copy, so changes made by the caller show up here and
     * are written out by the next store.
     */
    public ArrayList<NotificationEvent> getHistory() {
        loadHistory();
        return history;
    }

    public ArrayList<NotificationEvent> getOutstanding() {
        loadOutstanding();
        return outstanding;
    }

    /**
     * There is no load step here because the constructor has already loaded both lists, so
     * outstanding is not null.
     */
    public void resetOutstandingNotifications() {
        outstanding.clear();
        storeOutstanding();
    }

    /**
     * Removes every entry with this batch id, not just the first one. The file is rewritten even
     * when nothing matched.
     */
    public void removeOutstandingNotification(int batchId) {
        loadOutstanding();

        Iterator<NotificationEvent> it = outstanding.iterator();
        while (it.hasNext()) {
            NotificationEvent evt = it.next();
            if (evt.getBatchId() == batchId) {
                it.remove();
            }
        }

        storeOutstanding();
    }

    public void removeOutstandingNotification(NotificationEvent.EventType eventType) {
        loadOutstanding();

        Iterator<NotificationEvent> it = outstanding.iterator();
        while (it.hasNext()) {
            NotificationEvent evt = it.next();
            if (evt.getEventType() == eventType) {
                it.remove();
            }
        }

        storeOutstanding();
    }

    private void loadOutstanding() {
        if (outstanding == null) {
            outstanding = readFromFile(OUTSTANDING_FILE_PATH);
        }
    }

    private void loadHistory() {
        if (history == null) {
            history = readFromFile(HISTORY_FILE_PATH);
        }
    }

    private void storeOutstanding() {
        if (outstanding != null) {
            saveToFile(OUTSTANDING_FILE_PATH, outstanding);
        }
    }

    private void storeHistory() {
        if (history != null) {
            saveToFile(HISTORY_FILE_PATH, history);
        }
    }

    /**
     * Any failure ends in a fresh empty list, so callers never get null. This covers a missing
     * file on first run, a corrupt stream, and a file holding null (ret.size() then throws and the
     * catch handles it).
     */
    private ArrayList<NotificationEvent> readFromFile(String file) {
        ArrayList<NotificationEvent> ret = null;
        try (FileInputStream fis = context.openFileInput(file);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            ret = (ArrayList<NotificationEvent>) is.readObject();
            Log.i(TAG, "Loaded '" + file + "' file (size: " + Integer.toString(ret.size()) + ")");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Problem loading '" + file + "' file: FileNotFoundException", e);
        } catch (IOException e) {
            Log.e(TAG, "Problem loading '" + file + "' file: IOException", e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Problem loading '" + file + "' file: ClassNotFoundException", e);
        } catch (Exception e) {
            Log.e(TAG, "Problem loading '" + file + "' file", e);
        } finally {
            if (ret == null) {
                ret = new ArrayList<NotificationEvent>();
                Log.i(TAG, "Failed to load '" + file + "' file. New one started.");
            }
        }
        return ret;
    }

    /**
     * MODE_PRIVATE replaces the file's content. Errors are only logged, so after a failed write
     * the file may no longer match the list in memory.
     */
    private void saveToFile(String file, ArrayList<NotificationEvent> history2save) {
        try (FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(history2save);
            Log.i(TAG, "Saved '" + file + "' file (size: " + Integer.toString(history2save.size()) + ")");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failing to save '" + file + "' to file: IOException", e);
        } catch (IOException e) {
            Log.e(TAG, "Failing to save '" + file + "' to file: IOException", e);
        } catch (Exception e) {
            Log.e(TAG, "Failing to save '" + file + "' to file", e);
        }
    }
}
