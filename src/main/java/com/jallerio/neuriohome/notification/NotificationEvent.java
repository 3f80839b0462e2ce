/*
 * Describes one notification as a mutable value built by chained setters that each return this:
 * the kind of event, its text, icons stored as drawable entry names, how urgent it is and which
 * system notification it joins. The batch id chosen by setAggregateType is the key shared with
 * NotificationHelper and NotificationHistory. It becomes the system notification id, the
 * pending-intent request code and the extra used to clear history entries. Intents and action
 * buttons are transient, so Java serialization and Gson output leave them out.
 */
package com.jallerio.neuriohome.notification;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class NotificationEvent implements Serializable {

    /**
     * Each type pairs a display name, returned by toString, with a fallback title that is used
     * when an event's own title is empty.
     */
    public enum EventType {
        LEAVE_HOME("Leaving Home", "Leaving?"),
        BED_TIME("Bed Time", "Bed time yet?"),
        ARRIVED_HOME("Arrived Home", "Welcome back!"),
        WIFI_DISABLED("Wifi Disabled", ""),
        APPLIANCE_TURNED_ON("Appliance Turned On", "Device Turned On"),
        APPLIANCE_TURNED_OFF("Appliance Turned Off", "Device Turned Off"),
        APPLIANCE_TAGGABLE("Appliance Taggable", "Tag Alert"),
        PRESENCE_ACTIVITY("Home Activity", "Home Activity");

        public String name;
        public String title;

        EventType(String eventName, String eventTitle) {
            name = eventName;
            title = eventTitle;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Level {
        ALERT("Alert"),
        STATUS("Status"),
        INFO("Info");

        public String name;

        Level(String lvlName) {
            name = lvlName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Decides how setAggregateType picks batchId: MAIN shares one fixed id, NEW gets a fresh
     * random id, and BATCH reuses an id given by the caller.
     */
    public enum AggregateType {
        MAIN("Main"),
        NEW("New"),
        BATCH("Batch");

        public String name;

        AggregateType(String aggName) {
            name = aggName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One notification action; NotificationHelper skips any button whose intent is null.
     */
    public static class ActionButton {
        public String title;
        public int icon;
        public Intent intent;

        public ActionButton(String title, int icon, Intent intent) {
            this.title = title;
            this.icon = icon;
            this.intent = intent;
        }
    }

    private Date timestamp = new Date();

    protected EventType eventType = null;
    protected String title = "";
    protected String message = "";
    /**
     * Drawable resource entry names, not ids. getIconRes and getImageRes resolve them when the
     * notification is built, and an empty name makes NotificationHelper fall back to its default
     * drawables.
     */
    private String icon = "ic_notif";
    private String image = "ic_launcher";

    protected String applianceId = "";

    private AggregateType aggregateType = AggregateType.MAIN;
    /**
     * Matches the MAIN default of aggregateType, so an event never passed to setAggregateType
     * joins the main notification.
     */
    private int batchId = NotificationHelper.NOTIFICATION_ID_MAIN;

    protected Level level = Level.ALERT;

    protected boolean feedbackOk = true, feedbackReport = true;

    /**
     * transient keeps these Android objects out of serialization. After Java deserialization both
     * are null, because field initializers do not run.
     */
    protected transient Intent intentContent = null;
    protected transient ArrayList<ActionButton> actions = new ArrayList<ActionButton>(0);

    public NotificationEvent() {
        timestamp = new Date();
    }

    /**
     * Copies type, text, icon, aggregation, level and feedback flags. The action list is a new
     * list holding the same button objects, so adding buttons to the copy leaves the original's
     * list alone, while the content intent is shared.
     */
    public NotificationEvent(NotificationEvent e) {
        timestamp = new Date(e.timestamp.getTime());

        eventType = e.eventType;
        title = e.title;
        message = e.message;
        icon = e.icon;

        aggregateType = e.aggregateType;
        batchId = e.batchId;

        level = e.level;

        feedbackOk = e.feedbackOk;
        feedbackReport = e.feedbackReport;
        intentContent = e.intentContent;
        actions = e.actions != null ? new ArrayList<ActionButton>(e.actions) : new ArrayList<ActionButton>(0);
    }

    /**
     * Compares only type, aggregation, level, title and message, so two events that differ only in
     * timestamp, icon or batch id count as equal. NotificationHelper.checkDuplicate uses this to
     * spot repeats.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof NotificationEvent)) {
            return false;
        }
        NotificationEvent that = (NotificationEvent)o;

        return this.eventType == that.eventType
        && this.aggregateType == that.aggregateType
        && this.level == that.level
                && this.title.equals(that.title)
                && this.message.equals(that.message);
    }

    /**
     * Stores a copy, so later changes to the caller's Date do not move the timestamp; null means
     * now.
     */
    public NotificationEvent setTimestamp(Date d) {
        if (d == null) {
            d = new Date();
        }
        timestamp = new Date(d.getTime());
        return this;
    }

    public NotificationEvent setTitle(String title) {
        if (title == null) {
            title = "";
        }
        this.title = title;
        return this;
    }

    public NotificationEvent setMessage(String message) {
        if (message == null) {
            message = "";
        }
        this.message = message;
        return this;
    }

    public NotificationEvent setLevel(Level level) {
        this.level = level;
        return this;
    }

    /**
     * Passing -1 means a BATCH type here always gets a random id.
     */
    public NotificationEvent setAggregateType(AggregateType at) {
        return setAggregateType(at, -1);
    }

    /**
     * Example: BATCH with 42 sets batchId to 42; BATCH with -1 draws a random id in [0,
     * Integer.MAX_VALUE); MAIN ignores the argument and uses NOTIFICATION_ID_MAIN.
     */
    public NotificationEvent setAggregateType(AggregateType at, int batchId) {
        aggregateType = at;
        switch (aggregateType) {
            case NEW:
                this.batchId = new Random().nextInt(Integer.MAX_VALUE);
                break;
            case MAIN:
                this.batchId = NotificationHelper.NOTIFICATION_ID_MAIN;
                break;
            case BATCH:
                this.batchId = batchId > -1 ? batchId : new Random().nextInt(Integer.MAX_VALUE);
                break;
        }
        return this;
    }

    public NotificationEvent setEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public NotificationEvent setIcon(String icon) {
        if (icon == null) {
            icon = "";
        }
        this.icon = icon;
        return this;
    }

    /**
     * Keeps only the resource's entry name, which getIconRes turns back into an id within this
     * app's package.
     */
    public NotificationEvent setIcon(Context context, int resource) {
        icon = context.getResources().getResourceEntryName(resource);
        if (icon == null) {
            icon = "";
        }
        return this;
    }

    public NotificationEvent setImage(Context context, int resource) {
        image = context.getResources().getResourceEntryName(resource);
        if (image == null) {
            image = "";
        }
        return this;
    }

    public NotificationEvent setApplianceId(String id) {
        applianceId = id;
        return this;
    }

    public NotificationEvent setIntentContent(Intent intentContent) {
        this.intentContent = intentContent;
        return this;
    }

    /**
     * Only turns both flags on. They already default to true, so this matters only after a caller
     * has cleared them.
     */
    public NotificationEvent enableFeedback() {
        feedbackOk = true;
        feedbackReport = true;
        return this;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    /**
     * Resources.getIdentifier returns 0 when the package has no drawable of that name.
     */
    public int getIconRes(Context context) {
        return context.getResources().getIdentifier(
                icon, "drawable", context.getPackageName());
    }

    public int getImageRes(Context context) {
        return context.getResources().getIdentifier(
                image, "drawable", context.getPackageName());
    }

    public AggregateType getAggregateType() {
        return aggregateType;
    }

    public int getBatchId() {
        return batchId;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isFeedbackOk() {
        return feedbackOk;
    }

    public boolean isFeedbackReport() {
        return feedbackReport;
    }

    public Intent getIntentContent() {
        return intentContent;
    }

    public String getApplianceId() {
        return applianceId;
    }
}
