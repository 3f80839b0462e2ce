/*
 * Holds the appliance catalogue bundled in the app's raw JSON resource, plus a server-supplied
 * list of appliances that can be added. instance(Context) creates the single shared object once
 * and, given a context, parses the JSON into fullList and indexes it by name in map.
 * initAvailableAppliancesList later fetches the server specs in the background, and
 * populateAvailableList filters them against fullList, copying the local label and addable values.
 * The getters read fields reflectively through map, and the label and icon methods fall back step
 * by step when data is missing; the context saved at creation is needed by getEventLabel,
 * getSmallIcon and the background fetch.
 */
package com.jallerio.neuriohome;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ApplianceConfig {
    private static final String TAG = ApplianceConfig.class.getName();

    public static class ApplianceConfigItem implements Serializable {
        public String name;
        public String label;
        public String icon;
        public boolean cycle;
        public boolean autoDisagg;
        public int powerMax;
        public int count;
        public boolean addable;

        /**
         * Gson builds items through this no-arg constructor, so keys missing from the JSON keep
         * these defaults; powerMax and count stay 0.
         */
        public ApplianceConfigItem() {
            name = "";
            label = "";
            icon = "";
            cycle = false;
            autoDisagg = false;
            addable = false;
        }

        /**
         * Identity is the name alone: two items with the same name are equal whatever their other
         * fields, which is what contains and indexOf rely on in populateAvailableList.
         */
        public boolean equals(Object object) {
            if(!(object instanceof ApplianceConfigItem)) return false;

            ApplianceConfigItem cmp = (ApplianceConfigItem) object;
            return this.name.equals(cmp.name);
        }

        /**
         * Shallow copy by reflection of every public non-final field, including any added later;
         * current fields are strings and primitives, so the copy shares nothing it can change
         * through.
         */
        public ApplianceConfigItem clone() {
            ApplianceConfigItem i = new ApplianceConfigItem();
            for (final Field iField :  ApplianceConfigItem.class.getFields()) {
                try {
                    if(!Modifier.isFinal(iField.getModifiers()))
                        iField.set(i, iField.get(this));
                } catch (IllegalAccessException e) {
                    Log.i(TAG, "Problem cloning a Location object", e);
                }
            }
            return i;
        }
    }

    /**
     * Null until instance(Context) first runs; instance() alone never creates it and may return
     * null.
     */
    private static ApplianceConfig instance = null;
    /**
     * Set only by init, so it stays null when the first instance(Context) call passes null.
     */
    private Context context = null;
    /**
     * Null until the background fetch succeeds; availableListIsValid reports exactly this state.
     */
    private ApplianceConfigItem [] availableList = null;
    /**
     * Starts empty so that the constructor's initMap and get work before any JSON is read.
     */
    private ApplianceConfigItem[] fullList = new ApplianceConfigItem[0];
    private static final int res = R.raw.appliance_config;
    private HashMap<String, ApplianceConfigItem> map;

    private ApplianceConfig() {
        // Builds an empty map, so lookups before init throw ExceptionApplianceNotExist instead of
        // failing on a null map.
        initMap();
    }

    private void init(Context ctx) {
        instance.context = ctx;

        InputStream inputStream = ctx.getResources().openRawResource(res);

        // Lines are joined without separators, which JSON parsing tolerates; an IOException skips
        // the assignment and leaves fullList as it was.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = reader.readLine();
            String config = "";

            while (line != null) {
                config += line;
                line = reader.readLine();
            }
            fullList = (new Gson()).fromJson(config, ApplianceConfigItem[].class);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // map must be rebuilt after fullList is replaced, or the getters would still search the
        // empty map.
        initMap();
    }

    public static ApplianceConfig instance() {
        return instance;
    }

    public static ApplianceConfig instance(Context ctx) {
        // Creation and init happen together only on the first call; a later call with a context
        // does not read the resource, even if the first call passed null.
        if(instance == null) {
            instance = new ApplianceConfig();
            if(ctx != null) instance.init(ctx);
        }
        return instance;
    }

    private void initMap() {
        map = new HashMap<>();
        // A later entry with a duplicate name overwrites the earlier one in map, while fullList
        // keeps both.
        for(ApplianceConfigItem i : fullList) {
            map.put(i.name, i);
        }
    }

    public ArrayList<ApplianceConfigItem> getAvailableList() {
        // A fresh list each call, so callers may reorder or remove entries; the items themselves
        // are the same objects held in availableList.
        if(availableList != null) {
            return new ArrayList<>(Arrays.asList(availableList));
        } else {
            return new ArrayList<>();
        }
    }

    public Boolean availableListIsValid() {
        return availableList != null;
    }

    public void initAvailableAppliancesList() {
        // The work is handed to Utils.executeWhenConnected with the saved context; doInBackground
        // stores the raw specs first and then filters them.
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    // Only JallerioNotLoggedInException is caught; when it is thrown the
                    // assignment is skipped, availableList keeps its previous value and false
                    // reaches onPostExecute.
                    availableList = JallerioClient.getApplianceSpecs();
                    populateAvailableList();
                    return true;
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.e(TAG, "Failed getting appliance specs", e);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if(!success) {
                    Log.e(TAG, "Problem loading appliance specs");
                }
            }
        });
    }

    private void populateAvailableList() {
        if(availableList == null || fullList == null) return;

        ArrayList<ApplianceConfigItem> l = new ArrayList<>(Arrays.asList(fullList));
        ArrayList<ApplianceConfigItem> n = new ArrayList<>();

        // A spec is kept only when fullList has an item with the same name, and it takes that
        // item's label and addable flag while keeping its other server values; specs A, B, C with
        // config entries for A and C give [A, C] in server order.
        for(ApplianceConfigItem item : availableList) {
            if(l.contains(item)) {
                ApplianceConfigItem add = l.get(l.indexOf(item));
                item.label = add.label;
                item.addable = add.addable;
                n.add(item);
            }
        }

        availableList = new ApplianceConfigItem[n.size()];
        availableList = n.toArray(availableList);
    }

    public ApplianceConfigItem get(int index) {
        // Indexes the bundled catalogue, not the filtered available list; an index out of range
        // gives null.
        if(index < 0 || index >= fullList.length) return null;
        return fullList[index];
    }


    public ApplianceConfigItem getByName(String name) {
        // Searches only the server-filtered list, so it returns null before the fetch completes,
        // or when the name is absent there even if the bundled config has it.
        ArrayList<ApplianceConfigItem> list = getAvailableList();

        for(ApplianceConfigItem item : list) {
            if(item.name.equals(name)) return item;
        }

        return null;
    }


    public static final String FIELD_NAME = "name";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_CYCLE = "cycle";
    public static final String FIELD_CYCLE_THRESHOLD = "cycleThreshold";

    /**
     * Finds the item by name in map, then reads the named declared field reflectively; an unknown
     * field name throws NoSuchFieldException and a non-String field throws ClassCastException.
     */
    public String getString(String name, String fieldName) throws ExceptionApplianceNotExist, NoSuchFieldException, IllegalAccessException {
        ApplianceConfigItem a = map.get(name);
        if(a == null)
            throw new ExceptionApplianceNotExist();
        else {
            Field f = a.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return (String) f.get(a);
        }
    }

    /**
     * Field.get boxes a primitive boolean field into Boolean, so the cast works for fields such as
     * cycle.
     */
    public Boolean getBoolean(String name, String fieldName) throws ExceptionApplianceNotExist, NoSuchFieldException, IllegalAccessException {
        ApplianceConfigItem a = map.get(name);
        if(a == null)
            throw new ExceptionApplianceNotExist();
        else {
            Field f = a.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return (Boolean) f.get(a);
        }
    }

    /**
     * Works for the int fields powerMax and count, which Field.get boxes into Integer.
     */
    public Integer getInteger(String name, String fieldName) throws ExceptionApplianceNotExist, NoSuchFieldException, IllegalAccessException {
        ApplianceConfigItem a = map.get(name);
        if(a == null)
            throw new ExceptionApplianceNotExist();
        else {
            Field f = a.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return (Integer) f.get(a);
        }
    }

    /**
     * An inner class, not static, so each instance is tied to an ApplianceConfig; it is thrown
     * only by the three getters above.
     */
    public class ExceptionApplianceNotExist extends Exception {

    }


    /**
     * Retrieve the Appliance label based on the appliance config
     * Similar to getEventLabel()
     */
    public String getApplianceName(Appliance a) {
        // the appliance has an actual label
        String label = a != null ? a.label : "";
        // A null appliance gives an empty label and the name "no_name", which then goes through
        // the config lookup; any lookup failure falls back to the raw name.
        if (!label.isEmpty()) {
            return label;
        }

        String name = a != null ? a.name : "no_name";
        try {
            label = getString(name, ApplianceConfig.FIELD_LABEL);
        } catch (Exception e) {
            Log.e(TAG, "Appliance config 'label' for '" + name + "' not found.", e);
            label = name;
        }

        return label;
    }


    /**
     * Retrieve the Appliance label based on appliance type or label field on the Event.
     * Order of precedence:
     * 1) actual label from Appliance
     * 2) for the unknown appliance, the name stored for its id
     * 3) label from the appliance config
     */
    public String getEventLabel(ApplianceEvent event) {
        // we have an actual label on the event
        String label = event.appliance != null ? event.appliance.label : "";
        // event itself must be non-null; a null appliance gives the name "no_name", which is
        // looked up in the config like any other name.
        String name = event.appliance != null ? event.appliance.name : "no_name";
        String id = event.appliance != null ? event.appliance.id : null;
        if (!label.isEmpty()) {
            return label;
        }

        // Needs context, which is set only when the singleton was created with a non-null context;
        // a missing id or an id absent from CurrentData's map gives an empty label rather than the
        // name.
        if(name.equals(context.getResources().getString(R.string.unknown_appliance_name))){
            if(id != null && !id.isEmpty()){
                label = CurrentData.hashMapApplianceIdtoName.get(id);
                if(label == null) label = "";
            } else {
                label = "";
            }
        } else {
            try {
                label = getString(name, ApplianceConfig.FIELD_LABEL);
            } catch (Exception e) {
                Log.e(TAG, "Appliance config 'label' for '" + name + "' not found.", e);
                label = name;
            }
        }

        return label;
    }

    public int getSmallIcon(String iconName, boolean active) {
        String icon = null;
        try {
            // iconName is a config key and map is keyed by name, so key X with active true builds
            // "ic_appliance_X_active_small".
            icon = "ic_appliance_" + getString(iconName, FIELD_NAME);
        } catch(Exception e) {
        }
        // Any lookup exception above is swallowed, leaving icon null, and the identifier search
        // still runs.
        int resId = context.getResources().getIdentifier(icon+"_"+(active ? "active" : "inactive")+"_small", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable matches, so any miss falls back to the
        // unidentified drawable.
        if(resId <=0) resId = R.drawable.unidentified;
        return resId;
    }
}
