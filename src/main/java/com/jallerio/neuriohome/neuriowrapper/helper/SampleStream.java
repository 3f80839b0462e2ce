/*
 * Keeps a server-sent event stream of samples for one sensor open. While resumed, the inherited
 * scheduler calls run every 1000 ms, and run reopens the source whenever socketIsValid is false.
 * It passes samples to the receiver and the open state to the connection listener. pause stops
 * these retries and closes the stream only after a 3 s grace period, while notifySensorChanged
 * closes it at once so the next run reconnects for the new sensor.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

import android.os.Handler;
import android.util.Log;

import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;

import org.glassfish.jersey.media.sse.EventSource;

public class SampleStream extends SampleRefreshRunnable {
    private static final String TAG = SampleStream.class.getName();
    private String sensorId;
    private EventSource streamSource;
    private SampleStreamReceiver streamReceiver = new SampleStreamReceiver() {
        @Override
        public void onSampleReceived(InstantMeasurement latestSample) {

        }
    };
    private StreamConnectionListener connectionListener = new StreamConnectionListener() {
        @Override
        public void onConnectionChanged(boolean isOpen) {

        }
    };

    private Handler handler = new Handler(MainActivity.threadLooper);
    /**
     * Counts pauses since the last resume or sensor change; the delayed close queued by pause acts
     * only while this is above zero.
     */
    private int cancellationScheduled = 0;

    public interface StreamConnectionListener {
        void onConnectionChanged(boolean isOpen);
    }

    public interface SampleStreamReceiver {
        void onSampleReceived(InstantMeasurement latestSample);
    }

    public SampleStream(String sensorId, StreamConnectionListener connectionListener, SampleStreamReceiver streamReceiver) {
        super(1000);
        this.sensorId = sensorId;
        this.streamReceiver = streamReceiver;
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        if (!socketIsValid) {
            try {
                // A source that never opened is closed before the next one replaces it.
                JallerioClient.disconnectSampleStream(streamSource);
                streamSource = JallerioClient.openSampleStream(sensorId, streamReceiver);
                // If the source did not open, the flag stays false and the next tick one second
                // later tries again.
                socketIsValid = streamSource.isOpen();
                connectionListener.onConnectionChanged(socketIsValid);
            } catch(JallerioClient.JallerioNotLoggedInException e) {
                Log.e(TAG, "Problem trying to open socket", e);
            }
        }
    }

    public void pause () {
        super.pause();
        // Runs on the handler's looper thread after 3 s; if resume ran in between, it reset the
        // counter to 0 and the stream is kept open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancellationScheduled > 0) {
                    JallerioClient.disconnectSampleStream(streamSource);
                    connectionListener.onConnectionChanged(streamSource != null && streamSource.isOpen());
                    socketIsValid = false;
                }
            }
        }, 3000);
        cancellationScheduled++;
    }

    public void resume() {
        cancellationScheduled = 0;
        super.resume();
    }

    public boolean isSocketValid() {
        return socketIsValid;
    }

    /**
     * This overload takes a sensor id and is not the no-argument Notifiable method; clearing the
     * flag makes the next scheduled run open a stream for the new id, and zeroing the counter
     * turns any pending delayed close into a no-op.
     */
    public void notifySensorChanged(String sensorId) {
        this.sensorId = sensorId;
        cancellationScheduled = 0;
        socketIsValid = false;
        JallerioClient.disconnectSampleStream(streamSource);
        connectionListener.onConnectionChanged(streamSource != null && streamSource.isOpen());
    }


}
