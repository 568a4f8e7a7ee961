/*
 * Streams accelerometer and gravity readings from a wearable to other nodes through the Wearable
 * Data Layer. Sensor callbacks copy each reading into a per-sensor queue. A background
 * SendToDataLayerThread repeatedly drains those queues into a DataMap and puts it as a data item
 * at "/data". The volatile m_effectiveConnexion flag is the state the lifecycle methods share with
 * that thread: onStart sets it and connects the client, and onConnected starts the thread. onPause
 * and onStop clear the flag so the loop sends a final status and exits. onResume starts a new
 * thread if the client is still connected.
 */
package com.solmeno.instanttenniswatch;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The activity passes itself as the listener for client connection events and sensor events.
 */
public class WatchActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SensorEventListener
{
    private static final String TAG = "MyTag";

    private static final long SCREEN_ON_TIMEOUT_MS = 20000;
    private static final long TIME_THRESHOLD_NS = 2000000000;
    private long mLastTime = 0;


    // Queues of sensor values waiting to be sent to the device
    private Queue<float[]> m_accelQueue;
    private Queue<float[]> m_rotQueue;
    /**
     * Each queue is filled by onSensorChanged and drained by the send thread, and both sides lock
     * on the queue object itself; only the accelerometer and gravity queues are created and used.
     */
    private Queue<float[]> m_gravQueue;
    private Queue<float[]> m_laccelQueue;

    /**
     * Stays null until the WatchViewStub has inflated its layout.
     */
    private TextView mTextView;

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorGyro;
    private Sensor mSensorGrav;
    private Sensor mSensorLaccel;

    GoogleApiClient googleClient;
    /**
     * Every data item is put at this single path, so each put replaces the item at that path.
     */
    private String ConnectionPath = "/data";

    private final Object ms_lock = new Object();

    // Tells if the connection is still valid
    private volatile boolean m_effectiveConnexion = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The stub inflates the round or square layout asynchronously, so the text view can only
        // be looked up in this callback.
        final WatchViewStub stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextView = stub.findViewById(R.id.text);
            }
        });

        // The client is built here but connected in onStart; connection results come back to this
        // activity's callbacks.
        googleClient = new GoogleApiClient.Builder( this )
                .addApi( Wearable.API )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .build();

        // Keep screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Register sensors
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        m_accelQueue = new LinkedList<float []>();

        mSensorGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        m_gravQueue = new LinkedList<float []>();

    }

    @Override
    protected  void onStart()
    {
        // Set before connecting so the thread that onConnected starts reads true, and sends the
        // true connection status on its first pass with a node.
        m_effectiveConnexion = true;
        super.onStart();
        // Connecting is asynchronous; onConnected starts the send thread once it succeeds.
        googleClient.connect();

    }

    @Override
    protected  void onResume()
    {
        super.onResume();
        // Both sensors share this listener at the game rate, and onSensorChanged tells them apart
        // by the Sensor reference.
        if ( mSensorManager.registerListener( this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME) )
        {
            Log.d(TAG, "Successfully registered for the sensor updates");
        }
        if ( mSensorManager.registerListener( this, mSensorGrav, SensorManager.SENSOR_DELAY_GAME) )
        {
            Log.d(TAG, "Successfully registered for the gravity updates");
        }
        // A pause without a stop ended the send loop, so it starts again on the connected client.
        if ( !m_effectiveConnexion && googleClient.isConnected() )
        {
            m_effectiveConnexion = true;
            new SendToDataLayerThread( ConnectionPath ).start();
        }
    }

    @Override
    protected  void onPause()
    {
        // Clearing this ends the send loop after one more pass, which sends the false status;
        // sensors are unregistered here too, so no samples arrive while paused.
        m_effectiveConnexion = false;
        super.onPause();
        mSensorManager.unregisterListener( this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Compares against the Sensor objects fetched in onCreate.
        if (event.sensor == mSensorAccelerometer) {
            // The three axis values are copied into a new array, so the queued sample does not
            // depend on the event object.
            float[] newAccel = new float[] {
                    event.values[0],
                    event.values[1],
                    event.values[2],
            };

            synchronized (m_accelQueue) {
                m_accelQueue.add(newAccel);
            }
        }
        else if (event.sensor == mSensorGrav) {
            float[] newGrav = new float[] {
                    event.values[0],
                    event.values[1],
                    event.values[2],
            };

            synchronized (m_gravQueue) {
                m_gravQueue.add(newGrav);
            }
        }


    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each successful connection starts its own send thread.
        new SendToDataLayerThread( ConnectionPath ).start();
    }

    @Override
    protected  void onStop()
    {
        // Cleared before disconnecting, so the running loop treats its next pass as its last.
        m_effectiveConnexion = false;
        if ( googleClient != null && googleClient.isConnected() )
        {
            googleClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Owned by the activity and reads its queues, client and flag directly; it never touches
     * views.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        /**
         * Holds the last "ec" value put by this thread; it starts false, so a true flag is sent on
         * the first pass that reaches a node.
         */
        protected boolean _sentConnectionStatus = false;

        SendToDataLayerThread(String p) {
            path = p;
        }

        public void run() {

            // Runs until onPause or onStop clears the flag, then one more pass sends the false
            // connection status.
            boolean running = true;
            while (running) {
                // The flag is read at the top of each pass. If it reads false, that pass still
                // runs in full and then the loop ends.
                running = m_effectiveConnexion;

                // Blocks this worker thread until the node list arrives; it is fetched on each
                // pass, so nodes that connect later are seen.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();

                // With no connected nodes the loop body never runs, and the queues keep growing
                // until a node connects.
                for (Node node : nodes.getNodes()) {

                    DataMap dataMap = new DataMap();
                    boolean hasContentToSend = false;

                    // Store the current accelerometer list in a datamap
                    final int ACConnexionQueueSize = m_accelQueue.size();
                    if (ACConnexionQueueSize > 0) {
                        Log.d("Network", "Updating accelerometer");
                        // store size
                        dataMap.putInt( "ac", ACConnexionQueueSize );
                        // add the entries
                        synchronized (m_accelQueue) {
                            for (int i = 0; i < ACConnexionQueueSize; i++) {
                                dataMap.putFloatArray("a" + i, m_accelQueue.remove());
                            }
                            hasContentToSend = true;
                        }
                    }

                    // Store the current gravity list in a datamap
                    final int GRAVConnexionQueueSize = m_gravQueue.size();
                    if (GRAVConnexionQueueSize > 0) {
                        Log.d("Network", "Updating gravity");
                        // store size
                        dataMap.putInt( "gc", GRAVConnexionQueueSize );
                        // add the entries
                        synchronized (m_gravQueue) {
                            for (int i = 0; i < GRAVConnexionQueueSize; i++) {
                                dataMap.putFloatArray("g" + i, m_gravQueue.remove());
                            }
                            hasContentToSend = true;
                        }
                    }

                    // anything change in the connexion status?
                    if( _sentConnectionStatus != m_effectiveConnexion )
                    {
                        Log.d( "Network", "Updating connection status" );
                        _sentConnectionStatus = m_effectiveConnexion;

                        dataMap.putBoolean( "ec", m_effectiveConnexion );
                        hasContentToSend = true;
                    }

                    // No data item is put when the queues were empty and the status is unchanged.
                    if( hasContentToSend )
                    {
                        PutDataMapRequest putDMR = PutDataMapRequest.create( path );
                        putDMR.getDataMap().putAll( dataMap );
                        PutDataRequest request = putDMR.asPutDataRequest();
                        // await blocks this worker thread until the put completes; a failed put is
                        // only logged, and its drained samples are not requeued.
                        DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleClient, request).await();

                        if (result.getStatus().isSuccess()) {
                            Log.v(TAG, "DataMap: " + dataMap + " sent to: " + node.getDisplayName());
                        } else {
                            // Log an error
                            Log.v(TAG, "ERROR: failed to send DataMap");
                        }
                    }
                }
                try{
                    sleep(0);
                }catch (InterruptedException e){
                    // An interrupt is only printed, and the loop goes on.
                    e.printStackTrace();
                }
            }
        }
    }

}
