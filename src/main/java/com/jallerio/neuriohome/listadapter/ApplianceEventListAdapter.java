/*
 * Shows a list of appliance usage events and lets the user confirm, hide or retag each one. The
 * adapter keeps every event in allEvents and rebuilds the visible list, events, from it whenever
 * the filter term or the hidden appliance ids change. getView binds one visible event to a row: a
 * date header, time, power and duration text, and one of three looks (normal, question or
 * problem). Row buttons change the event, send the change to CurrentData and Analytics, and tell
 * any registered listeners. retagEventId marks the one row whose retag menu is open, and
 * notifyDataSetChanged redraws every row to match it.
 */
package com.jallerio.neuriohome.listadapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * CUSTOM ArrayAdapter for ListViews
 * Binds the appliance events to its view and provide
 * callbacks for events.
 * 
 */
public class ApplianceEventListAdapter extends ArrayAdapter<ApplianceEvent> implements Filterable{

    /**
     * Tag used for the debug log lines written while building retag options.
     */
    private static final String TAG = ApplianceEventListAdapter.class.getName();
    /**
     * Longest appliance name shown in a retag option. A 20 character name is cut to its first 14
     * characters plus "...", which makes 17.
     */
    private static final int CHARACTER_LIMIT = 17;

    /**
     * Used for resources, typefaces, and the CurrentData and Analytics calls.
     * sortAndPopulateRetagOptions casts it to Activity, so the adapter must be built with an
     * Activity whenever a retag menu can open.
     */
    Context context = null;
    LayoutInflater layoutInflater = null;
    /**
     * Every event given through the constructor or setData, before filtering and hiding;
     * getDataCount reports its size.
     */
    private List<ApplianceEvent> allEvents = new ArrayList<ApplianceEvent>();
    /**
     * Visible subset of allEvents, rebuilt by createEventsList. getCount, getItem and getView all
     * read this list, not the list passed to the superclass.
     */
    private List<ApplianceEvent> events = new ArrayList<ApplianceEvent>();
    /**
     * Text matched against event labels; an empty term lets every event through.
     */
    private String filterTerm = "";
 
    /**
     * Id of the one event whose retag menu is open, or empty when no menu is open. Because there
     * is a single id, opening one row's menu closes any other on the next redraw.
     */
    private String retagEventId = "";

    /**
     * Shows or hides each row's retag control area (layoutRetagControls).
     */
    private boolean retagMenuShowing = true;
    private boolean iconShowing = true;
    private boolean deviceNameShowing = true;
    private boolean hideButtonShowing = true;
    /**
     * Switches rows to the no-icon layout and changes how flagged and unknown events are drawn.
     */
    private boolean isDetailPage = false;

    private boolean showUnknownsAsQuestions = false;
    /**
     * Appliance that unknown events are tagged as when confirmed, and whose name fills the
     * question text. Rows for unknown-named events read it without a null check, so
     * showUnknownsAsQuestions must be called before such events are shown.
     */
    private Appliance questionAppliance = null;
    
    /**
     * Appliance ids whose events createEventsList leaves out of the visible list.
     */
    private ArrayList<String> hiddenAppliances = new ArrayList<String>();

    /**
     * onHide fires after an appliance id is added to the hidden list and the list is rebuilt.
     * onReset fires after the hidden list is cleared.
     */
    public interface OnHideApplianceCallback {
        void onHide(Appliance appliance);
        void onReset();
    }
    private OnHideApplianceCallback onHideApplianceListener = null;

    /**
     * CONFIRM comes from the confirm button on an unknown or flagged event. RETAG or UNTAG comes
     * from picking a retag option, depending on whether the chosen appliance is the unknown
     * placeholder.
     */
    public interface OnRetagInteractionListener {
        enum ActionCode {
            CONFIRM, RETAG, UNTAG
        }

        void onRetagInteraction(ApplianceEvent applianceEvent, ActionCode code);
    }

    private OnRetagInteractionListener onRetagInteractionListener = null;

    /**
     * YES is sent when an unknown or flagged event is confirmed as questionAppliance. NO is sent
     * when the user picks a different appliance from the retag menu.
     */
    public interface OnQuestionInteractionListener {
        enum ResponseCode {
            YES, NO, CLOSE
        }

        void onQuestionInteraction(ApplianceEvent applianceEvent, ResponseCode code);
    }
    
    private OnQuestionInteractionListener onQuestionInteractionListener = null;

    /**
     * Sent for plain confirm toggles on events that are neither unknown nor flagged, and for any
     * deconfirm.
     */
    public interface OnEventInteractionListener {
        enum ResponseCode {
            CONFIRM, DECONFIRM
        }

        void onEventInteraction(ApplianceEvent applianceEvent, ResponseCode code);
    }
    
    private OnEventInteractionListener onEventInteractionListener = null;
    
    /**
     * Called with the row view and position when a retag menu goes from hidden to shown. It is
     * called without a null check, so it must be set before a retag menu can open.
     */
    public interface OnRetagMenuClickedListener {
        void onRetagMenuClicked(View view, int position);
    }

    private OnRetagMenuClickedListener onRetagMenuClickedListener= null;
    
    /**
     * Screen width divided by the width of one retag option, measured once. Its fraction decides
     * whether options get extra vertical padding.
     */
    private float numOfQuestionApplianceDisplayed = 0;
    /**
     * Guards the one-time measurement so that later options reuse the stored ratio.
     */
    private boolean isQuestionApplianceItemSizeMeasured = false;

    /**
     * Copies the given events into both allEvents and events, so later changes to the caller's
     * list are not seen until setData is called.
     */
    public ApplianceEventListAdapter(Context context, List<ApplianceEvent> applianceEvents,  LayoutInflater inflater) {
        super(context, -1, applianceEvents);
        this.context = context;
        this.allEvents = new ArrayList<ApplianceEvent>();
        this.allEvents.addAll(applianceEvents);
        this.events = new ArrayList<ApplianceEvent>();
        this.events.addAll(this.allEvents);
        this.layoutInflater = inflater;
    }
    
    /*
     * Listeners
     */
    public void setOnRetagInteractionListener(OnRetagInteractionListener  listener) {
        this.onRetagInteractionListener= listener;
    }
    
    public void setOnQuestionInteractionListener(OnQuestionInteractionListener  listener) {
        this.onQuestionInteractionListener= listener;
    }
    
    public void setOnEventInteractionListener(OnEventInteractionListener  listener) {
        this.onEventInteractionListener= listener;
    }
    
    public void setOnHideApplianceListener(OnHideApplianceCallback  listener) {
        this.onHideApplianceListener= listener;
    }
    
    public void setOnRetagMenuClickedListener(OnRetagMenuClickedListener  listener) {
        this.onRetagMenuClickedListener= listener;
    }

    /*
     * Set values
     */
    public void setRetagMenuShowing(boolean retagMenuShowing) {
        this.retagMenuShowing = retagMenuShowing;
    }

    public void setHideButtonShowing(boolean hideButtonShowing) {
        this.hideButtonShowing = hideButtonShowing;
    }

    /**
     * Turns on question handling and records the appliance that unknown events are compared
     * against and retagged to.
     */
    public void showUnknownsAsQuestions(Appliance groupAppliance) {
        this.showUnknownsAsQuestions = true;
        this.questionAppliance = groupAppliance;
    }
    
    @Override
    public int getCount() {
        if (events != null) {
            return events.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces allEvents and rebuilds the visible list. filter then rebuilds it again with the
     * same term and notifies the list, so a single call both refreshes the data and redraws.
     */
    public void setData(List<ApplianceEvent> applianceEvents) {
        this.allEvents.clear();
        this.allEvents.addAll(applianceEvents);
        createEventsList();
        filter(filterTerm);
    }

    public void setIconShowing(boolean iconShowing) {
        this.iconShowing = iconShowing;
    }

    /**
     * Also hides the icon and device name. Only rows inflated after this call use the no-icon
     * layout, because recycled row views keep the layout they were first inflated with.
     */
    public void setIsDetailPage(boolean isDetailPage) {
        this.isDetailPage = isDetailPage;
        setIconShowing(false);
        setDeviceNameShowing(false);
    }
    
    public void setDeviceNameShowing(boolean deviceNameShowing) {
		this.deviceNameShowing = deviceNameShowing;
	}

	/**
	 * Matching ignores case and looks for the term anywhere in the label. For example, the term
	 * "dry" matches the label "Dryer", because "DRYER" contains "DRY". Events whose appliance id
	 * is in hiddenAppliances are always left out. This method does not notify the list; callers do
	 * that themselves.
	 */
	private void createEventsList() {
        this.events.clear();
        for (ApplianceEvent event : this.allEvents) {
            String eventName = Configs.instance(getContext()).applianceConfig.getEventLabel(event);
            boolean eventInFilter = (filterTerm.isEmpty() || eventName.toUpperCase().contains(filterTerm.toUpperCase()));
            boolean eventNotHidden = !hiddenAppliances.contains(event.appliance.id);
            if (eventInFilter && eventNotHidden)
                this.events.add(event);
        }
    }

    /**
     * Clears both lists without notifying, so the list view keeps showing old rows until something
     * else triggers a redraw.
     */
    public void empty() {
        this.allEvents.clear();
        this.events.clear();
    }
    
    /**
     * Clears the flag on the appliance objects of visible events, but only outside the detail
     * page, and does not redraw.
     */
    public void resetHavingProblemItems() {
        for (ApplianceEvent event : this.events) {
            if (!isDetailPage)
                event.appliance.showAsQuestion = false;
        }
    }

    /**
     * Counts events before filtering and hiding, so it can be larger than getCount.
     */
    public int getDataCount() {
        return allEvents.size();
    }

    @Override
    public ApplianceEvent getItem(int position) {
        return events.get(position);
    }

    /**
     * Redraws every row. getView then rebuilds each row's retag state from retagEventId.
     */
    public void resetSelection() {
        this.notifyDataSetChanged();
    }

    /**
     * Stores the term first, because createEventsList reads the field rather than taking a
     * parameter.
     */
    public void filter(String filterTerm) {
        this.filterTerm = filterTerm;
        this.createEventsList();
        this.notifyDataSetChanged();
    }

    /**
     * With the id cleared, no row matches in getView, so every open retag menu collapses on the
     * redraw.
     */
    public void hideRetagMenus() {
        this.retagEventId = "";
        resetSelection();
    }

    public void resetFilter() {
        this.filterTerm = "";
        this.createEventsList();
        this.notifyDataSetChanged();
    }

    public boolean isFiltered() {
        return !filterTerm.isEmpty();
    }
    
    // Hiding appliances
    public boolean isHiddenAppliancesEmpty() {
        return hiddenAppliances.isEmpty();
    }
    
    /**
     * Shows every event again, then tells the hide listener through onReset.
     */
    public void resetHiddenAppliance() {
        hiddenAppliances.clear();
        createEventsList();
        resetSelection();
        notifyDataSetChanged();
        if (this.onHideApplianceListener != null) 
            this.onHideApplianceListener.onReset();
    }
    
    /**
     * Keeps the caller's list object itself, so getHiddenAppliances and addHiddenAppliance work on
     * that same list. A null argument is replaced by an empty list.
     */
    public void setHiddenAppliances(ArrayList<String> hiddenAppliances) {
        if(hiddenAppliances!=null)
            this.hiddenAppliances = hiddenAppliances;
        else
            this.hiddenAppliances = new ArrayList<String>();
        createEventsList();
        resetSelection();
        notifyDataSetChanged();
    }
    
    /**
     * A null appliance does nothing. Adding an id that is already present stores it twice, which
     * does not change filtering. resetSelection does the redraw before onHide is called.
     */
    public void addHiddenAppliance(Appliance appliance) {
        if (appliance != null) {
            hiddenAppliances.add(appliance.id);
            createEventsList();
            resetSelection();
            if (this.onHideApplianceListener != null) 
                this.onHideApplianceListener.onHide(appliance);
        }
    }
    
    /**
     * Returns the live list, not a copy, so changes made by the caller affect filtering on the
     * next rebuild.
     */
    public ArrayList<String> getHiddenAppliances() {
        return this.hiddenAppliances;
    }

    /**
     * Holds a row's child views so that findViewById runs only once per inflated row. The date,
     * start time and power views come from the base holder.
     */
    static class ViewHolder extends ApplianceEventViewHolder{ 
    	RelativeLayout layoutBkg;
        RelativeLayout layoutRetagControls;
        RelativeLayout layoutInfoSection;
        RelativeLayout layoutRetagMenu;
        TextView textViewDeviceName;
        TextView textViewUsageDuration;
        TextView textViewRetagQuestion;
        ImageView imageViewDeviceIcon;
        ImageView imageViewScribbleMessage;
        ImageView imageViewApplianceScribble;
        ImageView imageViewRowDivider;
        ImageButton imageButtonConfirmTag;
        ImageButton imageButtonRemoveTag;
        ImageButton imageButtonHide;
        ImageButton imageButtonCloseDropDown;
        Button buttonChangeMistag;
        LinearLayout layoutRetagOptions;
        HorizontalScrollView  horizontalScrollViewRetagOptions;
    }
    
    /**
     * Holds the row views for the date header, start time and power usage.
     */
    static class ApplianceEventViewHolder {
    	
    	RelativeLayout layoutDateHeader; 
    	TextView textViewWeekday;
    	TextView textViewDate; 
    	TextView textViewStartTime;
    	TextView textViewUsagePower;

    } 

    /*
     * Create the view to display in the list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	// previousEvent is needed only to decide whether this row begins a new day and so needs a
    	// date header.
    	final ApplianceEvent event = events.get(position);
    	
    	ApplianceEvent previousEvent = null;
        if (position > 0)
            previousEvent = events.get(position - 1);
        
        // A null entry is returned unbound; the recycled view, or null, goes back to the list as
        // it is.
        if(event==null){
        	return convertView;
        }
        else{
        	
        	ViewHolder item;
            
            // A new row is inflated only when there is no view to recycle. The holder and the
            // confirm listener are created here once, then reused for every event the row shows
            // later.
            if (convertView == null) {
    	
        	    // The detail page uses a layout without the device icon.
        	    if(isDetailPage)
        	    	convertView = layoutInflater.inflate(R.layout.applianceevent_item_noicon, null);
            	else
                	convertView = layoutInflater.inflate(R.layout.applianceevent_item, null);
            	
            	item = new ViewHolder();
                item.layoutBkg = (RelativeLayout) convertView.findViewById(R.id.layoutBkg);
                item.layoutDateHeader = (RelativeLayout) convertView.findViewById(R.id.layoutDateHeader);
                item.textViewWeekday = (TextView) convertView.findViewById(R.id.textViewWeekday);
                item.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
                item.imageViewDeviceIcon = (ImageView) convertView.findViewById(R.id.imageViewDeviceIcon);
                item.layoutInfoSection = (RelativeLayout) convertView.findViewById(R.id.layoutInfoSection);
                item.textViewDeviceName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
                item.textViewStartTime = (TextView) convertView.findViewById(R.id.textViewStartTime);
                item.textViewUsageDuration = (TextView) convertView.findViewById(R.id.textViewUsageDuration);
                item.textViewUsagePower = (TextView) convertView.findViewById(R.id.textViewUsagePower);
                item.layoutRetagControls = (RelativeLayout) convertView.findViewById(R.id.layoutRetagControls);
                item.imageButtonConfirmTag = (ImageButton) convertView.findViewById(R.id.imageButtonConfirmTag);
                item.imageButtonHide = (ImageButton) convertView.findViewById(R.id.imageButtonHide);
                item.buttonChangeMistag = (Button) convertView.findViewById(R.id.buttonChangeMistag);
                item.layoutRetagOptions = (LinearLayout) convertView.findViewById(R.id.layoutRetagOptions);
                item.layoutRetagMenu = (RelativeLayout) convertView.findViewById(R.id.layoutRetagMenu);
                item.imageButtonCloseDropDown = (ImageButton) convertView.findViewById(R.id.imageButtonCloseDropDown);
                item.textViewRetagQuestion = (TextView) convertView.findViewById(R.id.textViewRetagQuestion);
                item.imageViewScribbleMessage = (ImageView) convertView.findViewById(R.id.imageViewScribbleMessage);
                item.imageViewRowDivider = (ImageView) convertView.findViewById(R.id.imageViewRowDivider);
                item.horizontalScrollViewRetagOptions = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollViewRetagOptions);
                
                // initialize button for tagging events.
                item.imageButtonConfirmTag.setTag(event);
                // The listener reads the event from the button's tag rather than from the closure,
                // because the tag is updated on each bind while this listener stays the same for
                // the row's life. It handles three cases in order: a confirmed event is
                // deconfirmed; an unknown or flagged event is retagged to questionAppliance and
                // confirmed; any other event is just confirmed.
                item.imageButtonConfirmTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ApplianceEvent event = (ApplianceEvent) v.getTag();
                        // Deconfirming writes only the confirmation state and reports DECONFIRM,
                        // whatever the appliance is.
                        if(event.isConfirmed()){
                            event.setConfirmed(false);
                            ApplianceEventListAdapter.this.notifyDataSetChanged();
                            CurrentData.updateApplianceEventConfirmation(context, event);
                            if (onEventInteractionListener != null)
                                onEventInteractionListener.onEventInteraction(event, OnEventInteractionListener.ResponseCode.DECONFIRM);
                        }
                        else if (event.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name)) || event.appliance.showAsQuestion) {
                            int index = events.indexOf(event);
                            // Read before the appliance is replaced, because questionAppliance may
                            // not carry the flag. The third argument to tagApplianceEvent is true
                            // only for events that were unknown rather than flagged.
                            boolean wasInGroup = event.appliance.showAsQuestion;
                            // Tags the event as the question appliance, so the answer to "was this
                            // X?" is yes.
                            event.appliance = questionAppliance;
                            event.setConfirmed(true);

                            events.set(index, event);
                            ApplianceEventListAdapter.this.notifyDataSetChanged();
                            CurrentData.tagApplianceEvent(context, event, !wasInGroup, null);
                            Analytics.tagEvent(event);
 
                            if (onRetagInteractionListener != null) 
                                onRetagInteractionListener.onRetagInteraction(event, OnRetagInteractionListener.ActionCode.CONFIRM);

                            if (onQuestionInteractionListener != null)
                                onQuestionInteractionListener.onQuestionInteraction(event, OnQuestionInteractionListener.ResponseCode.YES);
                        }
                        else {
                            // An ordinary event only needs its confirmed state saved; no retag is
                            // sent.
                            event.setConfirmed(true);
                            ApplianceEventListAdapter.this.notifyDataSetChanged();
                            CurrentData.updateApplianceEventConfirmation(context, event);
                            Analytics.confirmEvent(event);
                            if (onEventInteractionListener != null) 
                                onEventInteractionListener.onEventInteraction(event, OnEventInteractionListener.ResponseCode.CONFIRM);
                        }
                    }
                });
                item.imageButtonRemoveTag = (ImageButton) convertView.findViewById(R.id.imageButtonRemoveTag);
                // The holder is stored on the row so that recycled rows can get it back without
                // looking up their views again.
                convertView.setTag(item);
                
            } else {
            	item = (ViewHolder) convertView.getTag();
            	// Points the long-lived confirm listener at the event now shown in this row.
            	item.imageButtonConfirmTag.setTag(event);
            }
        
            
            // Display retagging controls
            item.layoutRetagControls.setVisibility(retagMenuShowing ? View.VISIBLE : View.GONE);

            // Display date headers if event is on new day
            String eventDate = Utils.getHeaderDateTitle(event.end != null ? event.end : event.lastCycle.start, previousEvent != null ? (previousEvent.end != null ? previousEvent.end : previousEvent.lastCycle.start) : null);
            // A non-null title from Utils.getHeaderDateTitle means this event falls on a different
            // day from the row above, so the header is shown. The first row has no previous event
            // and passes null. Each event is dated by its end time, or by the start of its last
            // cycle when it has not ended.
            if (eventDate != null) {
                item.layoutDateHeader.setVisibility(View.VISIBLE);
            } else {
                item.layoutDateHeader.setVisibility(View.GONE);
            }

            if (eventDate != null) {
                // Relative titles are shown in the weekday field only. Other dates are split into
                // a weekday such as "Mon, " and a full date such as "Mar 05, 2021", both formatted
                // for the sensor's time.
                if (eventDate.equals("Today") || eventDate.equals("Yesterday")) {
                    item.textViewWeekday.setTypeface(Typefaces.get(context, "Calibre-Medium"));
                    item.textViewWeekday.setText(eventDate);
                    item.textViewDate.setVisibility(View.INVISIBLE); // Allocate space but hide it
                } else {
	                item.textViewDate.setVisibility(View.VISIBLE);
	               	item.textViewWeekday.setTypeface(Typefaces.get(context, "Calibre-Medium"));
	                item.textViewDate.setTypeface(Typefaces.get(context, "Calibre-Medium"));
	                item.textViewWeekday.setText(JallerioTime.localToSensor(event.end != null ? event.end : event.lastCycle.start, "EEE, "));
                    item.textViewDate.setText(JallerioTime.localToSensor(event.end != null ? event.end : event.lastCycle.start, "MMM dd, yyyy"));
                }
            }
            
            // The icon is loaded even when hidden, so it is correct if the icon is later shown
            // again.
            item.imageViewDeviceIcon.setVisibility(iconShowing ? View.VISIBLE : View.GONE);

            // Set device icon
            item.imageViewDeviceIcon.setImageResource((event.appliance != null) ? event.appliance.getSmallIcon(getContext()) : R.drawable.unidentified);

            // Set start time text
            final Date start = event.end != null ? event.end : event.lastCycle.start;
            // Minutes from the end time (or last cycle start) to now. For example, an event that
            // ended 30 minutes ago gives 30.
            final int minutesSinceEventStart = Minutes.minutesBetween(new DateTime(start), new DateTime()).getMinutes();
            // Up to an hour uses relative text from Utils.getHowLongAgo. Anything older shows the
            // clock time in the sensor's time, in 24 hour form ("H:mm") or 12 hour form ("h:mm a")
            // following the device setting.
            String timeToWeeksMinutesHoursDays = (minutesSinceEventStart <= 60) ? Utils.getHowLongAgo(start)
            		: JallerioTime.localToSensor(start, DateFormat.is24HourFormat(this.context) ? "H:mm" : "h:mm a");
            // A time in the future gives a negative minute count and would read oddly, so it is
            // replaced by the relative text for the current moment.
            timeToWeeksMinutesHoursDays = start.after((new Date())) ? Utils.getHowLongAgo((new Date())) : timeToWeeksMinutesHoursDays;
            // Only the top row, and only within an hour, gets the active prefix. For example, a
            // row at position 0 that ended 30 minutes ago reads as the active string followed by
            // the lowercased relative text.
            item.textViewStartTime.setText(((position == 0 && minutesSinceEventStart <= 60) ? context.getResources().getString(R.string.appliancestatus_active) + " " : "") + timeToWeeksMinutesHoursDays.toLowerCase(Locale.getDefault()));

            // Set power consumed text
            double powerConsumed = event.averagePower;
            // Uses US grouping whatever the device locale is. For example, 1234.5 becomes "1,234.5
            // Watts".
            item.textViewUsagePower.setText(NumberFormat.getNumberInstance(java.util.Locale.US).format(powerConsumed) + " Watts");

            // Set duration text
            String durationText = "";
            if (event.end != null) {
                // Duration is measured from the event's start to its end, so events without an end
                // time show no duration.
                long seconds = (event.end.getTime() - event.start.getTime()) / 1000;    // in seconds
                String duration = Utils.getDurationInString(seconds);
                durationText = context.getResources().getString(R.string.applianceEvent_usedFor) + " " + duration + (event.status != null && (event.status.equals("in_progress") || event.status.equals("cycled")) ? "" : "");
            }
            // INVISIBLE rather than GONE keeps the row height the same whether or not a duration
            // is shown.
            if (durationText.equals(""))
                item.textViewUsageDuration.setVisibility(View.INVISIBLE);
            else {
                item.textViewUsageDuration.setVisibility(View.VISIBLE);
                item.textViewUsageDuration.setText(durationText);
            }
           
            // Picks the row's look. Unknown events are drawn as a question. Flagged events on the
            // detail page are drawn normally if their appliance equals questionAppliance, and as a
            // problem otherwise. All other events are drawn normally.
            if (!event.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name))) {
                if (event.appliance.showAsQuestion) {
                    
                    if (isDetailPage) {
                        if (isDetailPage) {
                            if (questionAppliance.equals(event.appliance)){
                            	setApplianceEventAsNormalEvent(item, event);
                            } else if (event.appliance.showAsQuestion) {
                            	setApplianceEventAsProblem(item, event);
                            } else {
                            	setApplianceEventAsQuestion(item);
                            }
                        }
                    } else {
                    	setApplianceEventAsNormalEvent(item, event);
                    }
                } else {
                	setApplianceEventAsNormalEvent(item, event);
                }
            } else {
            	setApplianceEventAsQuestion(item);
            }
            
            // customize the confirm button (deconfirm, set icon when created)
            item.imageButtonConfirmTag.setActivated(event.isConfirmed());

            // Hide 'hide' button if earlier arranged
            item.imageButtonHide.setVisibility((hideButtonShowing) ? View.VISIBLE : View.GONE);

            // Attach button actions for "Hide"
            item.imageButtonHide.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View view) {
                    // Hiding removes every visible event of this appliance, not just this row.
                    addHiddenAppliance(event.appliance);
				}
				
            });

            // Attach and set button actions for "Retag"
            item.imageButtonRemoveTag.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View view) {
                    // Tapping the same row's retag button again closes its menu. Tapping another
                    // row moves the open menu to that row.
                    retagEventId = retagEventId.equals(event.id) ? "" : event.id;
                    resetSelection();
				}
            });
            item.buttonChangeMistag.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View view) {
					// Same toggle as the remove-tag button, for the button shown on flagged rows.
					retagEventId = retagEventId.equals(event.id) ? "" : event.id;
            		resetSelection();
				}
            });
            
            // Only the row whose event id matches retagEventId builds and shows its menu. Every
            // other row goes through the reset branch below.
            if (retagEventId.equals(event.id)) {
            	
                ArrayList<ApplianceStatus> statuses = new ArrayList<ApplianceStatus>();
                
                item.imageButtonRemoveTag.setActivated(true);
                item.buttonChangeMistag.setActivated(true);
                
                // Greys the row and hides its action buttons while the menu is open.
                this.setApplianceEventItemInactive(event, item);

                item.imageButtonCloseDropDown.setOnClickListener(new View.OnClickListener() {
                	
                	@Override
					public void onClick(View view) {
                		
                		// Clears the id without a redraw. The row is closed by hand below with a
                		// fade, and the next redraw will then leave it closed.
                		retagEventId = "";
                		
                		// Fades out only a visible menu, so a second tap does not replay the
                		// animation.
                		if(item.layoutRetagMenu.getVisibility()==View.VISIBLE)
                			CustomAnimation.fadeInOut(item.layoutRetagMenu, CustomAnimation.AnimationType.FADE_OUT);
                		item.imageButtonRemoveTag.setBackgroundResource(0);
                		item.imageButtonRemoveTag.setActivated(false);
                		item.buttonChangeMistag.setActivated(false);
                		setApplianceEventItemActive(event, item);
                	}
                	
                });
                
                // Appliance types from the event's guesses map, in its key order. Each type
                // becomes a set of candidate appliances below.
                String[] guessedTypes = event.guesses.keySet().toArray(new String[event.guesses.size()]);
                // Placeholder appliance that stands for "unknown". Picking it untags the event and
                // leaves it unconfirmed.
                final Appliance unknownAppliance = new Appliance(context.getResources().getString(R.string.unknown_appliance_name), context.getResources().getString(R.string.unsure_appliance_label), CurrentData.getLocationId(Configs.sensorId));
                final ApplianceStatus unknownStatus = new ApplianceStatus();
                unknownStatus.appliance = unknownAppliance;
                unknownStatus.isTrained = false;
                // Clears options from any earlier bind, because this row view may have been
                // recycled from another event.
                item.layoutRetagOptions.removeAllViews();
                // The unknown option is always added. The comparator then places it first.
                statuses.add(unknownStatus);

                
                OUTER:
                for (String guessedType : guessedTypes) {
                    Log.d(TAG, "guessed appliance type " + guessedType + " to be added");
                    
                    // A null result stops processing all remaining guesses, not just this one.
                    Appliance[] matches = CurrentData.getAppliancesByType(guessedType);
                    if(matches==null){
                    	Log.d(TAG, "Matches were null for the guess");
                    	break OUTER;
                    }
                    Log.d(TAG, "starting to populate the guessed " + guessedType);
                    // Nothing is offered for a guess that names the current appliance when it is
                    // the only match, since that option would just keep the current tag.
                    if (guessedType.equals(event.appliance.name) && matches.length == 1) {
                        
                    } else {
                    	Log.d(TAG, matches.length + " matches found for guessed " + guessedType + " to add to layoutRetagOptions");
                    	
                    	INNER:
                        for (Appliance match : matches) {
                            // Leaves out auto-tagged and auto-disaggregated appliances and the
                            // event's current appliance. questionAppliance is offered only when
                            // the event is flagged.
                            if ((match.attributes!=null && (match.attributes.autoTagged || match.attributes.autoDisagg)) || match.equals(event.appliance) || (match.equals(questionAppliance) && !event.appliance.showAsQuestion))
                                continue INNER;

                            statuses.add(CurrentData.getApplianceStatus(match.id));
                        }
                    }
                }
                // Every appliance named "other" is added, except the current one, but only when
                // the cached appliance list is valid.
                if(CurrentData.appliances.isDataValid()){
	                for (Appliance applianceForOtherStuff : CurrentData.appliances.getResource()) {
	                    if (applianceForOtherStuff.name.equals("other") && !applianceForOtherStuff.equals(event.appliance)) {
	                    	statuses.add(CurrentData.getApplianceStatus(applianceForOtherStuff.id));
	                    }
	                }
                }
                
                sortAndPopulateRetagOptions(statuses, event, item);

                // Fires the listener and fades the menu in only when it goes from hidden to shown,
                // so redraws while it is open do not repeat either.
                if(item.layoutRetagMenu.getVisibility()==View.GONE){
	            	onRetagMenuClickedListener.onRetagMenuClicked(convertView, position);
	                item.layoutRetagMenu.setVisibility(View.VISIBLE);
	                CustomAnimation.fadeInOut(item.layoutRetagMenu, CustomAnimation.AnimationType.FADE_IN);
                }
                
            } else {
                // Rows without an open menu are reset fully, because a recycled view may still
                // show another event's open menu or greyed style.
                item.layoutRetagMenu.setVisibility(View.GONE);
                item.imageButtonRemoveTag.setBackgroundResource(0);
                item.imageButtonRemoveTag.setActivated(false);
                item.buttonChangeMistag.setActivated(false);
                setApplianceEventItemActive(event, item);
            }
    
            // Show new event effects if necessary
            if (Utils.isNewEvent(event, events)) {
                // Utils.isNewEvent decides whether this event slides in from the top.
                convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.animation_slide_from_top));
            }
        }


        // Returns the bound row, either freshly inflated or recycled.
        return convertView;
    }
    
    /**
     * Sorts the candidate statuses, then inflates one tappable option per status into the row's
     * horizontal retag strip.
     */
    private void sortAndPopulateRetagOptions(ArrayList<ApplianceStatus> statuses, final ApplianceEvent event, final ViewHolder item ) {
    	
    	Log.d(TAG, "Creating the view for the guess");
    	

    	if(statuses==null)
    		return;
    	
			 // Sort statuses for list display
        Collections.sort(statuses, new Comparator<ApplianceStatus>() {
			@Override
			public int compare(ApplianceStatus s, ApplianceStatus t) {
				// Order: unknown entries first, then questionAppliance, then trained appliances by
				// display name, then untrained ones. Two untrained appliances compare as equal.
				// Name comparisons are reduced to -1, 0 or 1; for example, names that compare as
				// -7 give -1.
				int ret = 0;
				String unknownName = context.getResources().getString(R.string.unknown_appliance_name);
				String sname = getApplianceName(s.appliance);
				String tname = getApplianceName(t.appliance);

				if (s.appliance.name.equals(unknownName) && t.appliance.name.equals(unknownName))
					ret = sname.compareTo(tname) != 0 ? sname.compareTo(tname) / Math.abs(sname.compareTo(tname)) : 0;
				else if (s.appliance.name.equals(unknownName))
					ret = -1;
				else if (t.appliance.name.equals(unknownName))
					ret = 1;
				else if (s.appliance.equals(questionAppliance))
					ret = -1;
				else if (t.appliance.equals(questionAppliance))
					ret = 1;
				else if (s.isTrained && t.isTrained)
					ret = sname.compareTo(tname) != 0 ? sname.compareTo(tname) / Math.abs(sname.compareTo(tname)) : 0;
				else if (s.isTrained || t.isTrained)
					ret = !s.isTrained ? 1 : -1;
				return ret;
			}
		});

        // Each option is a new view, since removeAllViews cleared the strip before this call.
        for (final ApplianceStatus status : statuses) {
            View view = layoutInflater.inflate(R.layout.appliance_item, null);

            LinearLayout layoutApplianceItem = (LinearLayout) view.findViewById(R.id.layoutApplianceItem);
            
            // Measures the first option's natural width with UNSPECIFIED specs, then stores the
            // screen width divided by it. For example, a 1080 pixel screen and 240 pixel options
            // give 4.5. The result is kept for every row after that.
            if(!isQuestionApplianceItemSizeMeasured) {
                float windowWidth = Utils.getDeviceScreenWidth((Activity)context);
                int width   = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int height  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                layoutApplianceItem.measure(width, height);
                int itemWidth = layoutApplianceItem.getMeasuredWidth();
                Log.d(TAG,"appliance item width is:" + itemWidth);
                
                this.numOfQuestionApplianceDisplayed = windowWidth / itemWidth;
                isQuestionApplianceItemSizeMeasured = true;
            }
            
            // Padding is added only when the fractional part of the ratio is below one half. For
            // example, 1080 / 250 = 4.32 gets padding, while 4.5 does not.
            if (this.numOfQuestionApplianceDisplayed != 0 && Math.abs(numOfQuestionApplianceDisplayed - ((int)numOfQuestionApplianceDisplayed)) < 0.5) {
                layoutApplianceItem.setPadding(0, (int)context.getResources().getDimension(R.dimen.space_medium), 0, (int)context.getResources().getDimension(R.dimen.space_medium));
            }
            
            
            ImageView deviceIcon = (ImageView) view.findViewById(R.id.imageViewDeviceIcon);
            // The trained state comes from a fresh status lookup by id; a missing status counts as
            // untrained.
            final ApplianceStatus appStatus = CurrentData.getApplianceStatus(status.appliance.id);
            deviceIcon.setImageResource(status.appliance.getIcon(context, appStatus == null ? false : appStatus.isTrained));
            TextView deviceName = (TextView) view.findViewById(R.id.textViewDeviceName);
            TextView lastUse = (TextView) view.findViewById(R.id.textViewLastUse);
            ImageView scribble = (ImageView) view.findViewById(R.id.imageViewApplianceScribble);
            scribble.setVisibility(View.INVISIBLE);

            String applianceName = Configs.instance(getContext()).applianceConfig.getApplianceName(status.appliance);
            // Cuts long display names to fit CHARACTER_LIMIT, as in the example on that constant.
            if (applianceName.length() > CHARACTER_LIMIT) {
                applianceName = applianceName.substring(0, CHARACTER_LIMIT - 3) + "...";
            }
            deviceName.setText(applianceName);
            deviceName.setTextColor(context.getResources().getColor(R.color.jallerioBlue));
            deviceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_small));
            lastUse.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                	// Analytics is called before the appliance is replaced, so the event still
                	// carries its old appliance when it is logged.
                	if(status.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name)))
                		Analytics.untagEvent(event);
                	else
                		Analytics.retagEvent(event, status.appliance);
                	
                    // Picking the unknown placeholder leaves the event unconfirmed. Picking any
                    // real appliance confirms it.
                    event.appliance = status.appliance;
                    event.setConfirmed(!status.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name)));

                    CurrentData.tagApplianceEvent(context, event, false, null);
                    
                    // No redraw is done here. The open menu closes on the next redraw, because no
                    // row's id matches anymore.
                    retagEventId = "";
                    
                    if(onRetagInteractionListener != null){
	                    if(!event.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name)))
	                    	onRetagInteractionListener.onRetagInteraction(event,OnRetagInteractionListener.ActionCode.RETAG);
	                    else
	                    	onRetagInteractionListener.onRetagInteraction(event,OnRetagInteractionListener.ActionCode.UNTAG);
                    }
                    
                    if (onQuestionInteractionListener != null) 
                        onQuestionInteractionListener.onQuestionInteraction(event, OnQuestionInteractionListener.ResponseCode.NO);
                    
                    // Restores normal colours and buttons on this row right away.
                    setApplianceEventItemActive(event, item);
                }
            });

            item.layoutRetagOptions.addView(view);
        }
    	
    }
    
    /**
     * Greys the row's texts and hides its action buttons while the retag menu is open, and
     * switches the icon to its false variant.
     */
    private void setApplianceEventItemInactive(ApplianceEvent event, ViewHolder item)
    {
    	item.textViewUsageDuration.setTextColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        item.textViewUsagePower.setTextColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        item.textViewStartTime.setTextColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        item.textViewRetagQuestion.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        
        // hide the buttons (invisible)
        if (!event.appliance.showAsQuestion) {
            // Flagged events keep their confirm, remove and hide buttons, and lose only the mistag
            // button. Other events lose those three buttons.
            item.imageButtonConfirmTag.setVisibility(View.INVISIBLE);
            item.imageButtonRemoveTag.setVisibility(View.INVISIBLE);
            item.imageButtonHide.setVisibility(View.INVISIBLE);
        } else  {
            item.buttonChangeMistag.setVisibility(View.INVISIBLE);
        }
        // The scribble is hidden only if it was visible, so GONE is kept as GONE and never becomes
        // INVISIBLE.
        if (item.imageViewScribbleMessage.getVisibility() == View.VISIBLE) {
            item.imageViewScribbleMessage.setVisibility(View.INVISIBLE);
        }
        if (!event.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name))) {
            if (event.appliance.showAsQuestion) {
                if (isDetailPage) {
                    if (questionAppliance != null)
                        item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(context, false));
                } else {
                    item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(context, false));
                }
            } else {
                item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(context, false));
            }
        } else {
            // Unknown events show questionAppliance's icon, so this also requires
            // questionAppliance to be set.
            item.imageViewDeviceIcon.setImageResource(questionAppliance.getSmallIcon(context, false));
        }
    }
    /**
     * This undoes setApplianceEventItemInactive. The hide button follows hideButtonShowing again,
     * and the device name colour follows the event state.
     */
    private void setApplianceEventItemActive(ApplianceEvent event, ViewHolder item)
    {
        item.textViewUsageDuration.setTextColor(context.getResources().getColor(R.color.jallerioDarkBlueGray));
        item.textViewUsagePower.setTextColor(context.getResources().getColor(R.color.jallerioDarkBlueGray));
        item.textViewStartTime.setTextColor(context.getResources().getColor(R.color.jallerioDarkBlueGray));
        // Show the buttons
        if (!event.appliance.showAsQuestion) {
            // Shows the same buttons that setApplianceEventItemInactive hid, chosen by the same
            // flag test.
            item.imageButtonConfirmTag.setVisibility(View.VISIBLE);
            item.imageButtonRemoveTag.setVisibility(View.VISIBLE);
        } else  {
            item.buttonChangeMistag.setVisibility(View.VISIBLE);
        }
        item.imageButtonHide.setVisibility((hideButtonShowing) ? View.VISIBLE : View.GONE);
        if (!event.appliance.name.equals(context.getResources().getString(R.string.unknown_appliance_name))) {
            if (event.appliance.showAsQuestion && isDetailPage) {
                // On the detail page, a flagged event whose appliance equals questionAppliance
                // keeps its icon and name colour unchanged here. Other flagged events get the
                // scribble and black text.
                if (event.appliance.showAsQuestion && isDetailPage && !questionAppliance.equals(event.appliance)) {
                    item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(context, true));
                    item.imageViewScribbleMessage.setVisibility(View.VISIBLE);
                    item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.generacBlack));
                }
            } else {
            	// Normal events get the true icon variant and no scribble.
            	item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(context, true));
                item.imageViewScribbleMessage.setVisibility(View.GONE);
                item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.jallerioDarkBlueGray));
            }
        } else {
            // Show question
            if (isDetailPage) {
                // Unknown events get the question look only on the detail page; elsewhere their
                // icon and name are left as they are.
                item.imageViewDeviceIcon.setImageResource(questionAppliance.getSmallIcon(context, true));
                item.imageViewScribbleMessage.setVisibility(View.VISIBLE);
                item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.generacBlack));
            }
        }
    }
    
    
    
    /**
     * Draws a plain row with the appliance's display name, no scribble and no mistag button, over
     * a grey divider.
     */
    private void setApplianceEventAsNormalEvent(ViewHolder item, ApplianceEvent event)
    {
    	String eventName = Configs.instance(getContext()).applianceConfig.getApplianceName(event.appliance);
    	if (!isDetailPage) {
            item.textViewDeviceName.setText(eventName);
        } else {
            // The detail page blanks the name, since the whole page is about one appliance.
            item.textViewDeviceName.setText("");
        }
        // INVISIBLE keeps the name's space in the layout when names are turned off.
        item.textViewDeviceName.setVisibility((deviceNameShowing) ? View.VISIBLE : View.INVISIBLE);
        item.imageViewScribbleMessage.setVisibility(View.GONE);
        item.buttonChangeMistag.setVisibility(View.GONE);
        // The layout params object is changed in place; no new params are set on the view.
        ViewGroup.LayoutParams params = item.imageViewRowDivider.getLayoutParams();
        params.height = 4;
        item.imageViewRowDivider.setBackgroundColor(context.getResources().getColor(R.color.gray_50));
    }
    /**
     * Draws an unknown event as a question, filling the question_message format with
     * questionAppliance's display name, over a yellow divider.
     */
    private void setApplianceEventAsQuestion(ViewHolder item)
    {
    	String eventName = Configs.instance(getContext()).applianceConfig.getApplianceName(questionAppliance);
        item.textViewDeviceName.setText(String.format(context.getResources().getString(R.string.question_message), eventName));
        item.textViewDeviceName.setVisibility(View.VISIBLE);
        item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.generacDarkGray));
        // On the detail page the question also shows questionAppliance's icon and a semibold name.
        if (isDetailPage) {
            item.imageViewDeviceIcon.setImageResource(questionAppliance.getSmallIcon(getContext()));
            item.textViewDeviceName.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        }
        item.imageViewDeviceIcon.setVisibility(View.VISIBLE);
        item.imageViewScribbleMessage.setVisibility(View.VISIBLE);
        item.buttonChangeMistag.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = item.imageViewRowDivider.getLayoutParams();
        params.height = 4;
        item.imageViewRowDivider.setBackgroundColor(context.getResources().getColor(R.color.jallerioYellow));
    }
    private void setApplianceEventAsProblem(ViewHolder item, ApplianceEvent event)
    {
    	// The plain name is set first and then replaced by the mistag question text built from the
    	// same name.
    	String eventName = Configs.instance(getContext()).applianceConfig.getApplianceName(event.appliance);
        item.textViewDeviceName.setText(eventName);
        item.textViewDeviceName.setText(String.format(context.getResources().getString(R.string.mistag_question_message), eventName));
        item.textViewDeviceName.setVisibility(View.VISIBLE);
        item.textViewDeviceName.setTextColor(context.getResources().getColor(R.color.generacDarkGray));
        // On the detail page a problem row offers only the change-mistag button, in place of
        // confirm and remove.
        if (isDetailPage) {
            item.imageViewDeviceIcon.setImageResource(event.appliance.getSmallIcon(getContext()));
            item.textViewDeviceName.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
            item.imageButtonConfirmTag.setVisibility(View.GONE);
            item.imageButtonRemoveTag.setVisibility(View.GONE);
            item.buttonChangeMistag.setVisibility(View.VISIBLE);
        }
        item.imageViewDeviceIcon.setVisibility(View.VISIBLE);
        item.imageViewScribbleMessage.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = item.imageViewRowDivider.getLayoutParams();
        params.height = 4;
        item.imageViewRowDivider.setBackgroundColor(context.getResources().getColor(R.color.jallerioYellow));
    }
    
    /**
     * Display name used by the retag option comparator.
     */
    private String getApplianceName(Appliance appliance){
		return Configs.instance(getContext()).applianceConfig.getApplianceName(appliance);
    }

}
