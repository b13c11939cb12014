/*
 * Turns accelerometer readings into two behaviours: waking the device when it is moved while the
 * screen is off, and an air mouse that turns changes in tilt into relative mouse moves sent
 * through the activity model. init() turns on wake-on-motion and registers this object as the
 * accelerometer listener. startAirMouse() reuses that same registration. Each accelerometer event
 * goes to only one mode, and a running air mouse suspends wake-on-motion. exiting() clears both
 * flags and unregisters the listener, and finalize() calls it too.
 */
package net.telrovex.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.Date;

import net.fenletix.utils.MyLog;
import net.telrovex.utils.Utils;

final public class RemoteControlMotionModel implements SensorEventListener
{
    private final String className = this.getClass().getName();

    private RemoteControlActivity activity;
    private RemoteControlActivityModel activityModel;

    private boolean isInit;

    private boolean isInitMotionListener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor linearAcceleration;

    // wake on motion
    private boolean isWakeOnMotion;
    /**
     * Baseline sample for the next wake check; null means there is no baseline yet, so the next
     * sample only seeds it.
     */
    private float[] previousCheckMotionSensorValues;
    /**
     * Milliseconds to wait after the screen was last seen on, or after a wake, before samples are
     * checked for motion.
     */
    private final int CHECK_MOTION_WAIT = 6000;
    /**
     * Threshold on the sum of absolute per-axis differences, in the accelerometer's m/s² units.
     */
    private final float MOTION_SENSIBILITY = 3.5f;
    private long lastCheckMotionTime;

    // air mouse
    private boolean isAirMouse;
    /**
     * Scales the difference between two unit vectors into mouse units; a component can differ by
     * at most 2, so one step is at most ±200.
     */
    private final float MOUSE_MOVE_ADJ = 100;
    private final int MOUSE_SEND_INTERVAL = 25;
    private long airMousePreviousRefreshTime;
    private float[] previousAirMouseSensorValues;

    // air mouse
    final float NS2S = 1.0f / 1000000000.0f;
    float[] last_values = null;
    float[] velocity = null;
    float[] position = null;
    float[] lastPosition = null;
    long last_timestamp = 0;


    public RemoteControlMotionModel(RemoteControlActivity activity, RemoteControlActivityModel activityModel)
    {
        this.activity = activity;
        this.activityModel = activityModel;
    }

    /**
     * Runs its body once; being synchronized, two concurrent calls cannot both start
     * wake-on-motion.
     */
    public synchronized void init()
    {
        if (!isInit)
        {
            isInit = true;
            initWakeOnMotion();
        }
    }

    // wake on motion
    private void initWakeOnMotion()
    {
        isWakeOnMotion = true;
        initMotionListener();
        // Starts the 6 s wait now, so no motion check runs during the first 6 s.
        lastCheckMotionTime = new Date().getTime();
    }

    // air mouse & wake on motion
    private synchronized void initMotionListener()
    {
        // Guard shared by both modes, so after the first call any later call from either mode
        // changes nothing.
        if (!isInitMotionListener)
        {
            isInitMotionListener = true;
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // air mouse
    synchronized void startAirMouse()
    {
        if (!isAirMouse)
        {
            initMotionListener();
            // Clearing the baseline makes the first event after a start only seed it, so no jump
            // is sent from a stale reading.
            airMousePreviousRefreshTime = new Date().getTime() - 1000;
            previousAirMouseSensorValues = null;
            isAirMouse = true;
        }
    }

    // air mouse
    synchronized void stopAirMouse()
    {
        // The listener stays registered, so wake-on-motion resumes on the next event once this
        // flag is false.
        if (isAirMouse)
            isAirMouse = false;
    }

    boolean isAirMouse()
    {
        return isAirMouse;
    }

    // air mouse & wake on motion
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Tilts made while using the air mouse are never evaluated as wake motion.
            if ((isWakeOnMotion) && (!isAirMouse))
                doWakeOnMotion(event);

            if (isAirMouse)
                doAirMouse(event);
        }
    }

    // wake on motion
    private void doWakeOnMotion(SensorEvent event)
    {
        Date date = new Date();

        // Drops events whose timestamp is more than 2,000,000,000 ns (2 s) behind the current
        // elapsed-realtime clock.
        if (SystemClock.elapsedRealtimeNanos() - event.timestamp > 2000L * 1000000L)
            return;

        if (!Utils.isScreenOn(activity))
        {
            // Example: a last check at t and an event at t+5000 ms is skipped; one at t+6500 ms is
            // evaluated.
            long timeElapsedFromLastMotion = date.getTime() - lastCheckMotionTime;
            if (timeElapsedFromLastMotion > CHECK_MOTION_WAIT)
            {
                float[] newSensorValues = event.values.clone();

                boolean motionDetected = false;
                float motion = 0;
                if (previousCheckMotionSensorValues != null)
                {
                    for (int i = 0; i < newSensorValues.length; i++)
                        motion += Math.abs(previousCheckMotionSensorValues[i] - newSensorValues[i]);

                    // Example: a baseline of (0, 0, 9.8) and a new reading of (2, 1, 9.0) give 2 +
                    // 1 + 0.8 = 3.8, which is over 3.5, so the device is woken.
                    if (motion > MOTION_SENSIBILITY)
                        motionDetected = true;
                }

                if (motionDetected)
                {
                    lastCheckMotionTime = date.getTime();
                    // Resets the timer and the baseline, so the next check waits 6 s and starts
                    // from a fresh sample.
                    previousCheckMotionSensorValues = null;
                    Utils.wakeUp(activity.getApplicationContext());
                }
                else
                {
                    // A reading identical to the baseline keeps the old baseline. The timer is not
                    // advanced here, so every later event is checked until motion is found.
                    if ((motion != 0) || (previousCheckMotionSensorValues == null))
                        previousCheckMotionSensorValues = newSensorValues.clone();
                }
            }
        }
        else      // screen is ON
        {
            // While the screen is on, the timer keeps moving forward, so checks begin 6 s after
            // the last event seen with the screen on.
            lastCheckMotionTime = date.getTime();
            previousCheckMotionSensorValues = null;
        }
    }

    // air mouse
    private void doAirMouse(SensorEvent event)
    {
        // Cloned so the stored baseline does not share an array with the event.
        float[] newSensorValues = event.values.clone();
        if (previousAirMouseSensorValues == null)
            previousAirMouseSensorValues = newSensorValues;
        else
        {
            Date date = new Date();
            long newRefreshTime = date.getTime();
            long previousRefreshTime = airMousePreviousRefreshTime;

            // Both vectors are scaled to unit length so that only the direction of the reading
            // (tilt) matters, not its size. A zero vector gives NaN components, which fail the > 2
            // test below.
            float magnitudePreviousAir = (float) Math.sqrt(previousAirMouseSensorValues[0] * previousAirMouseSensorValues[0] + previousAirMouseSensorValues[1] * previousAirMouseSensorValues[1] + previousAirMouseSensorValues[2] * previousAirMouseSensorValues[2]);
            float magnitudeNewAir = (float) Math.sqrt(newSensorValues[0] * newSensorValues[0] + newSensorValues[1] * newSensorValues[1] + newSensorValues[2] * newSensorValues[2]);
            float normaliseNewAirX = newSensorValues[0] / magnitudeNewAir;
            float normaliseNewAirY = newSensorValues[1] / magnitudeNewAir;
            float normaliseNewAirZ = newSensorValues[2] / magnitudeNewAir;
            float normalisePreviousAirX = previousAirMouseSensorValues[0] / magnitudePreviousAir;
            float normalisePreviousAirY = previousAirMouseSensorValues[1] / magnitudePreviousAir;
            float normalisePreviousAirZ = previousAirMouseSensorValues[2] / magnitudePreviousAir;
            double diffX = normaliseNewAirX - normalisePreviousAirX;
            double diffY = normaliseNewAirY - normalisePreviousAirY;
            double diffZ = normaliseNewAirZ - normalisePreviousAirZ;

            // Only the X and Y differences become movement; Z appears only in the log line.
            double x = diffX * MOUSE_MOVE_ADJ;
            double y = diffY * MOUSE_MOVE_ADJ;

            boolean hasMoved = false;
            // Dead zone. diffX 0.015 gives x = 1.5, which sends nothing; diffX 0.03 gives x = 3,
            // which sends 3.
            if (Math.abs(x) > 2 || Math.abs(y) > 2)
                hasMoved = true;

            if (hasMoved)
            {
                MyLog.w(this.className, "", "diffX=" + diffX + ", diffY=" + diffY + ", diffZ=" + diffZ);
                MyLog.w(this.className, "", "x=" + x + ", y=" + y);
                // The int casts truncate toward zero, so x = 3.9 is sent as 3.
                activityModel.sendMouse("-1", (int) x, (int) y);
            }
            airMousePreviousRefreshTime = newRefreshTime;
            // The baseline advances on every event, including ones inside the dead zone, so a tilt
            // slower than 0.02 per event never adds up to a move.
            previousAirMouseSensorValues = newSensorValues;
        }

    }

    // air mouse
    private void doAirMouse2(SensorEvent airMouseEvent)
    {
        // Integrates acceleration twice using the average of this sample and the last one. The
        // first call only allocates zeroed arrays and stores the sample.
        if (last_values != null)
        {
            // Example: timestamps 20,000,000 ns apart give dt = 0.02 s.
            float dt = (airMouseEvent.timestamp - last_timestamp) * NS2S;
            for (int index = 0; index < 3; ++index)
            {
                velocity[index] += (airMouseEvent.values[index] + last_values[index]) / 2 * dt;
                position[index] += velocity[index] * dt;
            }

            // Sends only when both X and Y changed, and sends the accumulated position rather than
            // a delta.
            if ((Math.abs(position[0] - lastPosition[0]) > (0)) && (Math.abs(position[1] - lastPosition[1]) > (0)))
                activityModel.sendMouse("-1", (int) position[0], (int) position[1]);
        }
        else
        {
            last_values = new float[3];
            velocity = new float[3];
            position = new float[3];

            velocity[0] = velocity[1] = velocity[2] = 0f;
            position[0] = position[1] = position[2] = 0f;
        }
        System.arraycopy(airMouseEvent.values, 0, last_values, 0, 3);
        last_timestamp = airMouseEvent.timestamp;

        // Cloned so that the next call's in-place updates to position do not also change
        // lastPosition.
        lastPosition = position.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {

    }

    /**
     * Failures are swallowed; for example, sensorManager is null if the listener was never
     * registered.
     */
    void exiting()
    {
        try
        {
            isWakeOnMotion = false;
            isAirMouse = false;
            sensorManager.unregisterListener(this);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Makes sure the listener is unregistered when the object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        exiting();
        super.finalize();
    }

}
