/*
 * Holds one fetched value together with the times it was last set and last checked, and decides
 * from a millisecond interval when it needs fetching again. fetch stamps the check time, tries the
 * file cache when empty, otherwise calls the subclass's fetchFromApi, and writes successful
 * results back to the cache. Every setResource or updateTimeStamp notifies the registered
 * listeners, which is how derived resources follow their source.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

// handles data updated periodically, includes caching

public class TimedResource<T> implements Serializable {
    private static final String TAG = TimedResource.class.getName();

    // raw, stored object returned by API
    protected T resource = null;
    /**
     * Set to now by setResource and updateTimeStamp, so a value restored from cache carries the
     * restore time rather than its original one.
     */
    protected Date lastUpdated = null;
    /**
     * Set at the start of each fetch, whatever the outcome, so a failing fetch is not retried
     * until the interval passes again.
     */
    protected Date lastChecked = null;
    protected Class resourceClass;

    // repeat interval of the fetch, set to -1 to never expire
    private long interval = 60;

    // whether or not to use an appropriate interval based on delivery time
    private boolean applyAdaptiveInterval = false;

    // force the resource to be refreshed at the next opportunity
    private boolean forceRefresh = false;

    private ArrayList<OnDataRefreshListener> refreshListeners = new ArrayList<OnDataRefreshListener>();
    public Date startDate = null;
    public Date refreshStartDate = null;

    // name and cached flag of this TimedResource
    protected TimedResource.Properties properties = new Properties();

    // interface to notify listeners of data updates
    public interface OnDataRefreshListener {
        public void onDataRefreshed();
    }

    /**
     * Inner class, so each Properties belongs to its resource; name doubles as the cache file
     * name.
     */
    public class Properties {
        public String name = "";
        public boolean cached = false;
    }

    public TimedResource() {
    }

    public TimedResource(long refreshInterval) {
        interval = refreshInterval;
    }

    /**
     * Reads the cache during construction, so a cached resource starts with data whenever a cache
     * file exists.
     */
    public TimedResource(long refreshInterval, boolean cached, String resourceName, Class resourceClass) {
        this(refreshInterval);
        properties.cached = cached;
        this.resourceClass = resourceClass;
        properties.name = resourceName;
        if(cached) readCache();
    }

    public TimedResource<T> setInterval(long newInterval) {
        interval = newInterval;
        return this;
    }

    public T getResource() {
        return resource;
    }

    public void resetData() {
        setResource(null);
        startDate = null;
    }

    public void resetDataAndCache() {
        resetData();
        deleteCache();
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Setting null clears lastUpdated and refreshStartDate; any set also clears forceRefresh and
     * notifies listeners synchronously on the calling thread.
     */
    public synchronized void setResource(T newResource) {
        resource = newResource;
        lastUpdated = resource != null ? new Date() : null;
        // the refresh start date is reset whenever the data is set to null
        if(resource == null) {
            refreshStartDate = null;
        }
        forceRefresh = false;
        callRefreshListeners();
    }

    public void updateTimeStamp() {
        lastUpdated = new Date();
        callRefreshListeners();
    }

    public void updateLastChecked() {
        lastChecked = new Date();
    }

    public boolean isInitialized() {
        return (lastUpdated != null && lastChecked != null);
    }

    /**
     * Because forceRefresh is cleared only by setResource, a flagged resource stays pending until
     * a value is actually set.
     */
    public boolean pendingRefresh() {
        return (isExpired() || forceRefresh);
    }

    public boolean isExpired() {
        if (interval < 0) return false;
        Date now = new Date();
        // interval and the time difference are both in milliseconds: with interval 60000 and the
        // last check 61 s ago, 61000 > 60000 gives expired.
        return lastChecked == null || now.getTime() - lastChecked.getTime() > interval;
    }

    public boolean isDataValid() {
        return resource != null;
    }

    public void flagForceUpdate() {
        forceRefresh = true;
    }

    private void callRefreshListeners() {
        Log.d(TAG, properties.name + ": calling resource " + refreshListeners.size() + " refreshListeners");
        // Listeners run while the list is locked, so add and remove calls from other threads wait
        // until every callback returns.
        synchronized (refreshListeners) {
            for (OnDataRefreshListener listener : refreshListeners) {
                listener.onDataRefreshed();
            }
        }
    }

    public void addRefreshListener(OnDataRefreshListener listener) {
        synchronized (refreshListeners) {
            if (!refreshListeners.contains(listener)) {
                refreshListeners.add(listener);
                Log.d(TAG, properties.name + ": adding resource refreshListener");
            } else {
                Log.d(TAG, properties.name + ": resource refreshListener already exists");
            }
        }
    }

    public void removeRefreshListener(OnDataRefreshListener listener) {
        synchronized (refreshListeners) {
            if (refreshListeners.contains(listener)) {
                refreshListeners.remove(listener);
            }
        }
    }

    // Clear all refresh listeners except ones from DerivedResource/s
    public void removeAllRefreshListeners() {
        // Listeners from derived resources are kept so that derivations keep following this source
        // after the other subscribers are cleared.
        synchronized (refreshListeners) {
            ArrayList<OnDataRefreshListener> rListeners = new ArrayList<OnDataRefreshListener>();

            for(OnDataRefreshListener listener: refreshListeners) {
                if(listener instanceof DerivedResource.OnSourceRefreshListener) {
                    rListeners.add(listener);
                }
            }

            refreshListeners.clear();
            refreshListeners.addAll(rListeners);
        }
    }

    public final void fetch() {
        updateLastChecked();

        boolean success = false;
        boolean readFromCache = false;
        // Cache is consulted only when no value is held; a hit skips the API call entirely.
        if (properties.cached && !isDataValid()) {
            readFromCache = readCache();
        }

        long t1 = new Date().getTime();

        // only attempt to call service if it wasn't retrieved from cache.
        if (!readFromCache) {
            success = fetchFromApi();
        }

        long latency = new Date().getTime() - t1;

        if (latency > interval && applyAdaptiveInterval) {
            // interval / 1000 uses integer division: with interval 5000 and latency 8000 the
            // result is max(5000, 5 * 8000) = 40000, while any interval below 1000 yields 0 and
            // stays unchanged.
            interval = Math.max(interval, (interval / 1000) * latency) ;
        }

        // Only a true result from fetchFromApi saves to the cache, so a value restored from the
        // cache is not written back.
        if (success && properties.cached) {
            cacheResource();
        }
    }

    /**
     * Subclasses override this to load and set the value and report success; the base version
     * always reports failure.
     */
    protected boolean fetchFromApi() {
        return false;
    }

    // return true if the resource was set from the cache
    protected boolean readCache() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .create();

        if (properties.cached && DataCacher.isValid()) {
            String jsonString = DataCacher.instance().load(this.getCacheName());
            // An existing value is never overwritten by the cache, and the Gson result is cast
            // unchecked to T through resourceClass.
            if (jsonString != null && !isDataValid()) {
                setResource((T) gson.fromJson(jsonString, resourceClass));
                return true;
            }
        }
        return false;
    }

    protected void cacheResource() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .create();

        // A null value writes nothing, so an earlier cache file survives resetData;
        // resetDataAndCache removes it as well.
        if (isDataValid() && properties.cached && DataCacher.isValid()) {
            DataCacher.instance().save(this.getCacheName(), gson.toJson(resource));
        }
    }

    protected void deleteCache() {
        if (DataCacher.isValid()) {
            DataCacher.instance().delete(this.getCacheName());
        }
    }

    protected String getCacheName() {
        return properties.name;
    }
}
