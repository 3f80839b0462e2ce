/*
 * Holds the recent power samples for one sensor. fetchForSensor first loads a batch over REST
 * through a one-shot background SampleFetcher, retrying every second on failure. On success it
 * resumes a SampleStream, whose samples are then pushed into the held array, newest first, at a
 * fixed length. Switching to another sensor resets the data and pauses the stream until the next
 * REST load resumes it. Connection changes from the stream are forwarded to a replaceable
 * listener.
 */
package com.jallerio.neuriohome.neuriowrapper.collection;

import android.os.AsyncTask;

import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.SampleStream;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class LiveSamples extends TimedResource<InstantMeasurement[]> {

    /**
     * Never executed; it only makes isFetching() false before the first fetch.
     */
    private SampleFetcher sampleFetcher = new SampleFetcher("");
    private String sensorId = "";
    private SampleStream sampleStream;
    private SampleStream.StreamConnectionListener connectionListener;

    public LiveSamples(long intervalMillis) {
        super(intervalMillis);
        // Installs the no-op listener, so connectionListener is never null.
        setConnectionListener(null);
    }

    public LiveSamples() {
        // One-second interval.
        this(1000);
    }

    /**
     * Starts or resumes streaming live samples for the given sensor.
     *
     * @param sensorId             sensor id
     */
    public void fetchForSensor(String sensorId) {
        /* Exit immediately if there is an ongoing REST request */
        if (sampleFetcher.isFetching()) return;

        // Null or empty ids are ignored without touching the stream.
        if (sensorId == null || sensorId.isEmpty()) {
            return;
        }

        if (!sampleFetcher.isFetching()) {
            if (this.sampleStream != null) {
                if (!sensorId.equals(this.sensorId)) {
                    /* If the sensor id is different, we want to reset*/
                    this.sensorId = sensorId;
                    // resetData runs before the stream is told of the new id and paused; only a
                    // later successful REST load resumes the stream.
                    resetData();
                    /* Notify componennts */
                    sampleStream.notifySensorChanged(sensorId);
                    sampleStream.pause();
                }
                else {
                    resumeStream();
                    // Tells the listener the socket state right after resuming.
                    connectionListener.onConnectionChanged(isSocketValid());
                }
            }
            else {
                this.sensorId = sensorId;
                // Created once; later sensor changes reuse it through notifySensorChanged.
                sampleStream = new SampleStream(sensorId, new SampleStream.StreamConnectionListener() {
                    @Override
                    public void onConnectionChanged(boolean isValid) {
                        // Reads the field on each call, so a listener set later still receives
                        // changes.
                        connectionListener.onConnectionChanged(isValid);
                    }
                }, new SampleStream.SampleStreamReceiver() {
                    @Override
                    public void onSampleReceived(InstantMeasurement sample) {
                        if (sampleStream.isSocketValid()) {
                            // Stream samples are dropped until the held data is valid, i.e. until
                            // the REST batch has loaded.
                            if (isDataValid()) {
                                ArrayList<InstantMeasurement> samplesList = new ArrayList<>(Arrays.asList(getResource()));

                                /* Prepend newer samples, dropping the oldest one */
                                if (samplesList.size() == 0 || sample.timestamp.after(samplesList.get(0).timestamp)) {
                                    // A sample newer than the newest held one goes in front and
                                    // the oldest is dropped, keeping the length: [03, 02, 01] plus
                                    // 04 gives [04, 03, 02]. An older or equal sample leaves the
                                    // list as it is.
                                    samplesList.add(0, sample);
                                    // With a single element, the new sample added to an empty
                                    // list, nothing is removed.
                                    if (samplesList.size() > 1) {
                                        samplesList.remove(samplesList.size() - 1);
                                    }
                                }

                                if (samplesList.size() > 0){
                                    setResource(samplesList.toArray(new InstantMeasurement[samplesList.size()]));
                                    // Runs even when the sample was older and nothing changed.
                                    flagForceUpdate();
                                }
                            }
                        }
                    }
                });
            }

            /* Immediate fetch first sample if it hasn't been fetched for UI reasons */
            if (!isDataValid()) {
                // An AsyncTask can run only once, so each fetch needs a new SampleFetcher;
                // assigning the field also marks it as current for reschedule.
                sampleFetcher = new SampleFetcher(sensorId);
                sampleFetcher.fetch();
            }
        }
    }

    public void pauseStream() {
        if (sampleStream != null) sampleStream.pause();
    }

    public void resumeStream() {
        if (sampleStream != null) sampleStream.resume();
    }

    public boolean isSocketValid() {
        // Never active
        if (sampleStream == null) {
            return false;
        }
        return sampleStream.isSocketValid();
    }

    private class SampleFetcher extends AsyncTask<Void,Integer,Boolean> {
        private boolean isFetchingSamples = false;
        /**
         * Lets the anonymous TimerTask below reach this fetcher, since inside it this names the
         * task.
         */
        private SampleFetcher root = this;
        private String sensorId;

        public SampleFetcher(String sensorIdRequested) {
            this.sensorId = sensorIdRequested;
        }

        public void fetch() {
            isFetchingSamples = true;
            // Runs in parallel on the shared pool, not on the serial default executor.
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        /**
         * Waits one second, then retries with a fresh fetcher for the same sensor, unless another
         * fetch has started since.
         */
        private void reschedule() {
            /* If unsuccessful, attempt again in one second interval */

            isFetchingSamples = false;
            // A new Timer per retry; cancel in run ends its thread after the single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // A fetch started meanwhile (another sensor chosen, or the same one again)
                    // replaces this retry.
                    if (sampleFetcher != root) return;
                    // Only the fetcher that is still current may retry, and the retry is a fresh
                    // instance for the same sensor.
                    isFetchingSamples = true;

                    sampleFetcher = new SampleFetcher(root.sensorId);
                    sampleFetcher.fetch();
                }
            }, 1000);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                InstantMeasurement[] samples = JallerioClient.getRecentPower(root.sensorId);
                if (samples != null) {
                    // sampleStream is non-null here, because fetchForSensor creates it before
                    // starting any fetch.
                    setResource(samples);
                    /* Open the stream once the initial samples are loaded */
                    sampleStream.resume();
                    // Cleared only after the stream resumes, so fetchForSensor keeps returning
                    // early until then.
                    isFetchingSamples = false;
                }
                else {
                    reschedule();
                }
            }
            catch (JallerioClient.JallerioNotLoggedInException e) {
                /* Reschedule repeatedly */
                reschedule();
            } catch (SocketTimeoutException e) {
                // reschedule clears the flag as well.
                isFetchingSamples = false;
                reschedule();
            }
            // The result is not used.
            return null;
        }

        public boolean isFetching() {
            return isFetchingSamples;
        }
    }

    /**
     * A null listener becomes a no-op one, so callers never check for null.
     */
    public void setConnectionListener(SampleStream.StreamConnectionListener connectionListener) {
        if (connectionListener == null) {
            this.connectionListener = new SampleStream.StreamConnectionListener() {
                @Override
                public void onConnectionChanged(boolean isConnected) {
                    /* Does nothing */
                }
            };
        }
        else {
            this.connectionListener = connectionListener;
        }
    }
}
