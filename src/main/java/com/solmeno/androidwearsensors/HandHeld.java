/*
 * Keeps the latest watch sensor values in static fields guarded by one lock, and turns bursts of
 * gravity-free acceleration into a one-hot direction along calibrated axes. Each
 * SetAccelNoGravValues call runs handleAccelNoGrav. It arms on a rising burst and sums sampleLimit
 * samples rotated into the world frame by the matrix from SetRotationMatrix. It then projects the
 * sum onto xAxis, yAxis and zAxis and flags the dominant one as +1 or -1. Until zAxis exists,
 * those sums feed calibration instead: three strong x gestures, then three y gestures, with z
 * taken as their cross product. Getters read the same fields under the same lock.
 */
package com.solmeno.androidwearsensors;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The Activity lifecycle hooks are empty templates; all behavior lives in static members, so there
 * is one shared state per process however many instances exist.
 */
public class HandHeld extends Activity {
    // Hand held variables
    private static final Object accessLock = new Object();

    /**
     * Latest raw accelerometer reading including gravity, stored as given and only returned by the
     * getters.
     */
    private static float accelGravX = 0;
    private static float accelGravY = 0;
    private static float accelGravZ = 0;

    private static float accelNoGravX = 0;
    private static float accelNoGravY = 0;
    private static float accelNoGravZ = 0;

    /**
     * Gravity vector from the watch; GetAngleX and GetAngleY derive tilt angles from it.
     */
    private static float gravX = 0;
    private static float gravY = 0;
    private static float gravZ = 0;

    //mainAccelNoGrav
    //Data
    private static float[] rotationMatrix = new float[16];

    /**
     * Squared norm of the previous sample; re-arming needs it above normThreshold and the current
     * one larger still. A threshold of 10 corresponds to a norm of about 3.16.
     */
    private static float lastNormSquared = 0;
    private static float normThreshold = 10f;
    /**
     * Starts true, so the first sampleLimit samples after start are summed and finalized without
     * any threshold check.
     */
    private static boolean armed = true;
    private static int sampleCount = 0;
    /**
     * Number of samples summed per trigger; with 2, the triggering sample and the next one are
     * summed and the result is finalized on the third call.
     */
    private static int sampleLimit = 2;
    private static long lastTriggerTime = 0;
    /**
     * Minimum milliseconds between triggers, measured from lastTriggerTime, which starts at 0.
     */
    private static long minIntervalMillis = 500;

    /**
     * When true, calibration derives all three axes from the rotation matrix instead of from
     * gestures.
     */
    private static boolean axesPrecomputed = false;

    /**
     * World-frame sum of the last completed trigger, copied out of accumX, accumY and accumZ when
     * the trigger finishes.
     */
    private static float mainAccelNoGravXWorld = 0;
    private static float mainAccelNoGravYWorld = 0;
    private static float mainAccelNoGravZWorld = 0;

    /**
     * Running sums of world-frame samples while armed; cleared on each re-arm.
     */
    private static float accumX = 0;
    private static float accumY = 0;
    private static float accumZ = 0;

    /**
     * Projections of the world sum onto the calibrated xAxis, yAxis and zAxis; only updated once
     * zAxis exists.
     */
    private static float mainAccelNoGravXFinal = 0;
    private static float mainAccelNoGravYFinal = 0;
    private static float mainAccelNoGravZFinal = 0;

    /**
     * One-hot sign of the dominant projection: after a trigger exactly one is +1 or -1 and the
     * others are 0, until the next trigger or a Reset call.
     */
    private static int mainAccelNoGravXFinalCorrected = 0;
    private static int mainAccelNoGravYFinalCorrected = 0;
    private static int mainAccelNoGravZFinalCorrected = 0;

    // Calibration of the MainAccelNoGrav
    private static int sampleIndex = 0;
    /**
     * Must stay 3: calibrationSamples has three rows and calibrateFromSamples compares exactly
     * three pairs.
     */
    private static int requiredSamples = 3;
    /**
     * Rows are replaced by 4-element unit vectors (last element 0) as gesture samples arrive;
     * sampleIndex is the next row to fill.
     */
    private static float[][] calibrationSamples = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Stored as an ordinal so it can be returned to callers and advanced with ++; starts at
     * WaitForXCalibration, skipping Boot.
     */
    private static int calibrationState = CalibrationState.WaitForXCalibration.ordinal();

    /**
     * Unit calibrated axes in the world frame; they keep their old values after a reset until
     * recalibrated.
     */
    private static float[] xAxis = new float[3];
    private static float[] yAxis = new float[3];
    /**
     * Null means not calibrated: projection is skipped and IsCalibrated returns 0 until it is
     * assigned.
     */
    private static float[] zAxis = null;

    /**
     * Homogeneous points refreshed on each no-gravity sample; w is 1, so multiplyMV also applies
     * any translation in the matrix.
     */
    private static float[] worldX = {0, 0, 0, 1};
    private static float[] worldY = {0, 0, 0, 1};
    private static float[] worldZ = {0, 0, 0, 1};

    private static boolean connected = false;
    private static float version = 1;


    /***
     * Getters
     */
    public static float GetAccelGravX() {
        synchronized (accessLock) {
            return accelGravX;
        }
    }

    public static float GetAccelGravY() {
        synchronized (accessLock) {
            return accelGravY;
        }
    }

    public static float GetAccelGravZ() {
        synchronized (accessLock) {
            return accelGravZ;
        }
    }

    public static float GetAccelNoGravX() {
        synchronized (accessLock) {
            return accelNoGravX;
        }
    }

    public static float GetAccelNoGravY() {
        synchronized (accessLock) {
            return accelNoGravY;
        }
    }

    public static float GetAccelNoGravZ() {
        synchronized (accessLock) {
            return accelNoGravZ;
        }
    }

    /**
     * Both non-zero branches reduce to -atan(gravY/|gravZ|); for example gravY=5 with gravZ=5 or
     * -5 gives -π/4. The range is therefore (-π/2, π/2), and only gravY decides the sign. When
     * |gravZ| is at most 1e-7 the division is avoided and the limit -sign(gravY)·π/2 is returned,
     * or 0 if gravY is 0.
     */
    public static float GetAngleX() {
        synchronized (accessLock) {
            float angle;

            if (gravZ > 1e-7f) {
                angle = -(float)Math.atan(gravY / gravZ);
            } else if (gravZ < -1e-7f) {
                angle = (float)Math.atan(gravY / gravZ);
            } else {
                angle = (float)(-Math.signum(gravY) * Math.PI / 2);
            }

            return angle;
        }
    }

    /**
     * Same as GetAngleX with gravX in place of gravY: -atan(gravX/|gravZ|), falling back to
     * -sign(gravX)·π/2 when gravZ is near zero.
     */
    public static float GetAngleY() {
        synchronized (accessLock) {
            float angle;

            if (gravZ > 1e-7f) {
                angle = -(float)Math.atan(gravX / gravZ);
            } else if (gravZ < -1e-7f) {
                angle = (float)Math.atan(gravX / gravZ);
            } else {
                angle = (float)(-Math.signum(gravX) * Math.PI / 2);
            }

            return angle;
        }
    }

    public static float GetGravX() {
        synchronized (accessLock) {
            return gravX;
        }
    }

    public static float GetGravY() {
        synchronized (accessLock) {
            return gravY;
        }
    }

    public static float GetGravZ() {
        synchronized (accessLock) {
            return gravZ;
        }
    }

    //mainAccelNoGrav
    public static float GetMainAccelNoGravXFinal() {
        synchronized (accessLock) {
            return mainAccelNoGravXFinal;
        }
    }

    /**
     * +1, -1 or 0 from the last trigger's dominant-axis test; ResetMainAccelNoGravXFinalCorrected
     * clears it so a caller can tell a new detection from one already read.
     */
    public static int GetMainAccelNoGravXFinalCorrected() {
        synchronized (accessLock) {
            return mainAccelNoGravXFinalCorrected;
        }
    }

    public static float GetMainAccelNoGravXWorld() {
        synchronized (accessLock) {
            return mainAccelNoGravXWorld;
        }
    }

    public static float GetMainAccelNoGravYFinal() {
        synchronized (accessLock) {
            return mainAccelNoGravYFinal;
        }
    }

    public static int GetMainAccelNoGravYFinalCorrected() {
        synchronized (accessLock) {
            return mainAccelNoGravYFinalCorrected;
        }
    }

    public static float GetMainAccelNoGravYWorld() {
        synchronized (accessLock) {
            return mainAccelNoGravYWorld;
        }
    }

    public static float GetMainAccelNoGravZFinal() {
        synchronized (accessLock) {
            return mainAccelNoGravZFinal;
        }
    }

    public static int GetMainAccelNoGravZFinalCorrected() {
        synchronized (accessLock) {
            return mainAccelNoGravZFinalCorrected;
        }
    }

    public static float GetMainAccelNoGravZWorld() {
        synchronized (accessLock) {
            return mainAccelNoGravZWorld;
        }
    }

    /**
     * Not locked; version is never written after initialization.
     */
    public static float GetVersion() {
        return version;
    }

    /**
     * x component of the tip of the device x axis scaled to length 10, as transformed by the
     * rotation matrix at the last no-gravity sample.
     */
    public static float GetWorldXx() {
        synchronized (accessLock) {
            return (worldX[0]);
        }
    }

    public static float GetWorldXy() {
        synchronized (accessLock) {
            return (worldX[1]);
        }
    }

    public static float GetWorldXz() {
        synchronized (accessLock) {
            return (worldX[2]);
        }
    }
    public static float GetWorldYx() {
        synchronized (accessLock) {
            return (worldY[0]);
        }
    }

    public static float GetWorldYy() {
        synchronized (accessLock) {
            return (worldY[1]);
        }
    }

    public static float GetWorldYz() {
        synchronized (accessLock) {
            return (worldY[2]);
        }
    }
    public static float GetWorldZx() {
        synchronized (accessLock) {
            return (worldZ[0]);
        }
    }

    public static float GetWorldZy() {
        synchronized (accessLock) {
            return (worldZ[1]);
        }
    }

    public static float GetWorldZz() {
        synchronized (accessLock) {
            return (worldZ[2]);
        }
    }

    /**
     * Returns 1 once zAxis exists, either from computeZAxis at the end of gesture calibration or
     * from computeAxes.
     */
    public static int IsCalibrated() {
        synchronized (accessLock) {
            return getZAxis() == null ? 0 : 1;
        }
    }

    public static boolean GetEffectiveConnexion() {
        synchronized (accessLock) {
            return connected;
        }
    }

    /**
     * Returns the CalibrationState ordinal: 1 and 2 while waiting for x and y gestures, 3 when
     * done.
     */
    public static int GetCalibrationStep() {
        synchronized (accessLock) {
            return calibrationState;
        }
    }
    /**
     * Discards the calibration by nulling zAxis and restarting sample collection at row 0. With
     * precomputed axes, the axes are rebuilt at once from the current rotation matrix, so the
     * class is calibrated again on return. Otherwise new gestures are needed, and the old xAxis
     * and yAxis values are only overwritten when those finish.
     */
    public static int ResetCalibration() {
        synchronized (accessLock) {
            sampleIndex = 0;
            if (axesPrecomputed) {
                zAxis = null;
                calibrationState = CalibrationState.WaitForXCalibration.ordinal();
                computeAxes();
                calibrationState = CalibrationState.End.ordinal();
            } else {
                zAxis = null;
                calibrationState = CalibrationState.WaitForXCalibration.ordinal();
            }
        }

        return 0;
    }

    /**
     * Clears the flag so the next read shows 0 until a new trigger sets it; always returns 1.
     */
    public static int ResetMainAccelNoGravXFinalCorrected() {
        synchronized (accessLock) {
            mainAccelNoGravXFinalCorrected = 0;
        }

        return 1;
    }

    public static int ResetMainAccelNoGravYFinalCorrected() {
        synchronized (accessLock) {
            mainAccelNoGravYFinalCorrected = 0;
        }

        return 1;
    }

    public static int ResetMainAccelNoGravZFinalCorrected() {
        synchronized (accessLock) {
            mainAccelNoGravZFinalCorrected = 0;
        }

        return 1;
    }

    /***
     * Setters
     */
    public static void SetAccelGravValues(float gx, float gy, float gz) {
        synchronized (accessLock) {
            accelGravX = gx;
            accelGravY = gy;
            accelGravZ = gz;
        }
    }

    /**
     * Runs the gesture detector first, then refreshes the three world axis points, each under its
     * own lock acquisition, and stores the raw values last. A concurrent reader can therefore see
     * updated world axes alongside the previous raw values.
     */
    public static void SetAccelNoGravValues(float gx, float gy, float gz) {

        Log.i("myTag", "SET ACCEL NO GRAV VALUES");
        handleAccelNoGrav(gx, gy, gz);
        updateWorldXAxis();
        updateWorldYAxis();
        updateWorldZAxis();

        synchronized (accessLock) {
            accelNoGravX = gx;
            accelNoGravY = gy;
            accelNoGravZ = gz;
        }
    }

    public static void SetEffectiveConnexion(boolean conn) {
        synchronized (accessLock) {
            connected = conn;
        }
    }

    public static void SetGravValues(float gx, float gy, float gz) {
        synchronized (accessLock) {
            gravX = gx;
            gravY = gy;
            gravZ = gz;
        }
    }

    /**
     * Copies the first 16 entries into the shared array, so rotMatrix must hold at least 16
     * values; every world transform reads this array in android.opengl.Matrix column-major order.
     */
    public static void SetRotationMatrix(float[] rotMatrix) {
        synchronized (accessLock) {
            for (int i = 0; i < 16; i++) {
                rotationMatrix[i] = rotMatrix[i];
            }
        }
    }

    /***
     * Local function
     */
    private static void handleAccelNoGrav(float x, float y, float z) {
        // Timestamp used both for the re-arm interval check and as the new lastTriggerTime.
        long nowMillis = System.currentTimeMillis();

        Log.i("", "HandleMainAccelNoGrav");

        //We lock the shared state
        synchronized (accessLock) {
            //We compute the square of the norm of the acceleration detected
            float norma2 = x * x + y * y + z * z;
            Log.i("", "ACCEL NORMA 2: " + norma2);

            //We verify if we are above a sensibility
            if (!armed && ((nowMillis - lastTriggerTime) > minIntervalMillis)) {
                // Re-arms only on a rising burst: the previous squared norm above 10 and the
                // current one larger. For example, previous 12 and current 15 re-arms, while
                // previous 12 and current 11 does not.
                if ((lastNormSquared > normThreshold) && (norma2 > lastNormSquared)) {
                    armed = true;
                    lastTriggerTime = nowMillis;
                    // Resetting the count and sums here lets the same call fall through to the
                    // armed block below, so the triggering sample is the first one summed.
                    sampleCount = 0;

                    //reinitialiser l'accumulation
                    accumX = 0;
                    accumY = 0;
                    accumZ = 0;
                }
            }
            //Si le nombre d'échantillons est atteint, on désarme le trigger.
            if (armed && sampleCount == sampleLimit) {
                // Récupération des valeurs accumulées
                mainAccelNoGravXWorld = accumX;
                mainAccelNoGravYWorld = accumY;
                mainAccelNoGravZWorld = accumZ;

                //We compute the dot product of the main acceleration with the axes
                if (getZAxis() != null) {
                    // Projects the world sum onto each calibrated axis with a dot product. Until
                    // calibrated this is skipped, so the Final and Corrected values keep their old
                    // contents during calibration.
                    mainAccelNoGravXFinal = mainAccelNoGravXWorld * xAxis[0] +
                            mainAccelNoGravYWorld * xAxis[1] +
                            mainAccelNoGravZWorld * xAxis[2];

                    mainAccelNoGravYFinal = mainAccelNoGravXWorld * yAxis[0] +
                            mainAccelNoGravYWorld * yAxis[1] +
                            mainAccelNoGravZWorld * yAxis[2];

                    mainAccelNoGravZFinal = mainAccelNoGravXWorld * zAxis[0] +
                            mainAccelNoGravYWorld * zAxis[1] +
                            mainAccelNoGravZWorld * zAxis[2];

                    float absX = mainAccelNoGravXFinal > 0 ? mainAccelNoGravXFinal : -mainAccelNoGravXFinal;
                    float absY = mainAccelNoGravYFinal > 0 ? mainAccelNoGravYFinal : -mainAccelNoGravYFinal;
                    float absZ = mainAccelNoGravZFinal > 0 ? mainAccelNoGravZFinal : -mainAccelNoGravZFinal;

                    // All three are cleared before one is set, so at most one flag is non-zero per
                    // trigger.
                    mainAccelNoGravXFinalCorrected =
                            mainAccelNoGravYFinalCorrected =
                                    mainAccelNoGravZFinalCorrected = 0;

                    // The largest absolute projection wins, with ties going to X and then Y. For
                    // example, with Final (2, -5, 3), |Y|=5 is largest, so Y becomes -1 and X and
                    // Z stay 0. A projection of exactly 0 maps to -1 because the test is > 0.
                    if (absX >= absY && absX >= absZ) {
                        mainAccelNoGravXFinalCorrected = mainAccelNoGravXFinal > 0 ? 1 : -1;
                    } else if (absY >= absZ) {
                        mainAccelNoGravYFinalCorrected = mainAccelNoGravYFinal > 0 ? 1 : -1;
                    } else {
                        mainAccelNoGravZFinalCorrected = mainAccelNoGravZFinal > 0 ? 1 : -1;
                    }
                }

                // Calibration uses the same world sum, so every finished trigger while waiting is
                // a candidate gesture.
                if(calibrationState == CalibrationState.WaitForXCalibration.ordinal()){
                    if(axesPrecomputed){

                        computeAxes();
                        calibrationState = CalibrationState.End.ordinal();
                    }else{
                        //We calibrate x
                        float len2 = mainAccelNoGravXWorld * mainAccelNoGravXWorld +
                                mainAccelNoGravYWorld * mainAccelNoGravYWorld +
                                mainAccelNoGravZWorld * mainAccelNoGravZWorld;

                        // Only strong gestures count: squared norm above 50, that is a norm above
                        // about 7.07. Each sample is stored as a unit vector so the three can be
                        // compared by direction alone.
                        if (len2 > 50f) {
                            float l = (float) Math.sqrt(len2);
                            calibrationSamples[sampleIndex] = new float[]{mainAccelNoGravXWorld / l, mainAccelNoGravYWorld / l, mainAccelNoGravZWorld / l, 0};
                            sampleIndex++;
                            // After the third accepted sample the x axis is fitted;
                            // calibrateFromSamples resets sampleIndex and advances to
                            // WaitForYCalibration.
                            if (sampleIndex == requiredSamples) {
                                calibrateFromSamples(xAxis);
                            }
                        }
                    }

                }
                else if (calibrationState == CalibrationState.WaitForYCalibration.ordinal()) {
                    // Same acceptance rule as for x; after three samples the y axis is fitted, the
                    // state reaches End and zAxis is built.
                    float len2 = mainAccelNoGravXWorld * mainAccelNoGravXWorld +
                            mainAccelNoGravYWorld * mainAccelNoGravYWorld +
                            mainAccelNoGravZWorld * mainAccelNoGravZWorld;

                    if (len2 > 50f) {
                        float l = (float) Math.sqrt(len2);
                        calibrationSamples[sampleIndex] = new float[]{mainAccelNoGravXWorld / l, mainAccelNoGravYWorld / l, mainAccelNoGravZWorld / l, 0};
                        sampleIndex++;
                        if (sampleIndex == requiredSamples) {
                            calibrateFromSamples(yAxis);
                        }
                    }
                }

                // Disarming here means the call that finalizes a trigger never adds its own sample
                // to the sums.
                armed = false;

            }
            if (armed) {
                ++sampleCount;

                // Transformation de la mesure en repère monde
                float[] accelWorld = new float[4];
                // The matrix is applied to the sample as a point (w = 1) and to the origin.
                // Subtracting the transformed origin below removes any translation part, leaving
                // only the rotated vector.
                Matrix.multiplyMV(accelWorld, 0, getRotationMatrix(), 0,
                        new float[]{x, y, z, 1}, 0);

                float[] accelZero = new float[4];
                Matrix.multiplyMV(accelZero, 0, getRotationMatrix(), 0,
                        new float[]{0, 0, 0, 1}, 0);


                float worldX = accelWorld[0] - accelZero[0];
                float worldY = accelWorld[1] - accelZero[1];
                float worldZ = accelWorld[2] - accelZero[2];

                // Accumulation dans repère monde
                accumX += worldX;
                accumY += worldY;
                accumZ += worldZ;
            }
            // Stored after every sample, armed or not, so the next rising-burst test compares
            // consecutive samples.
            lastNormSquared = norma2;
        }
    }

    /**
     * Squared distance between the directions in two sample rows, using only the first three
     * components; for unit vectors it ranges from 0 to 4.
     */
    private static float sampleDistanceSquared(int a, int b) {
        float dx = calibrationSamples[a][0] - calibrationSamples[b][0];
        float dy = calibrationSamples[a][1] - calibrationSamples[b][1];
        float dz = calibrationSamples[a][2] - calibrationSamples[b][2];
        return dx * dx + dy * dy + dz * dz;
    }

    private static void averageTwoClosestSamples(int i, int j, float[] axis) {
        axis[0] = (calibrationSamples[i][0] + calibrationSamples[j][0]) / 2f;
        axis[1] = (calibrationSamples[i][1] + calibrationSamples[j][1]) / 2f;
        axis[2] = (calibrationSamples[i][2] + calibrationSamples[j][2]) / 2f;
    }

    /**
     * Divides in place by the length of the first three components; a fourth component, if
     * present, is left unchanged.
     */
    private static void normalize(float[] axis) {
        float l = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        axis[0] /= l;
        axis[1] /= l;
        axis[2] /= l;
    }

    /**
     * Refreshes worldX with the device point (10, 0, 0) transformed by the current rotation
     * matrix; the Y and Z variants below do the same for (0, 10, 0) and (0, 0, 10).
     */
    private static void updateWorldXAxis() {
        synchronized (accessLock) {
            Matrix.multiplyMV(worldX, 0, getRotationMatrix(), 0,
                    new float[]{10, 0, 0, 1}, 0);
        }
    }

    private static void updateWorldYAxis() {
        synchronized (accessLock) {
            Matrix.multiplyMV(worldY, 0, getRotationMatrix(), 0,
                    new float[]{0, 10, 0, 1}, 0);
        }
    }

    private static void updateWorldZAxis() {
        synchronized (accessLock) {
            Matrix.multiplyMV(worldZ, 0, getRotationMatrix(), 0,
                    new float[]{0, 0, 10, 1}, 0);
        }
    }
    /**
     * Out of three samples, the two with the closest directions are averaged and the outlier is
     * dropped. The average is renormalized, so the axis stays a unit vector.
     */
    private static void calibrateFromSamples(float[] axis) {
        // On cherche les deux mesures les plus proches
        sampleIndex = 0;
        float[] d = new float[3];
        d[0] = sampleDistanceSquared(0, 1);
        d[1] = sampleDistanceSquared(0, 2);
        d[2] = sampleDistanceSquared(1, 2);

        // The start value exceeds any distance between unit vectors (at most 4), so one pair is
        // always picked, and strict < keeps the lower index on ties. Entries 0, 1 and 2 of d stand
        // for pairs (0,1), (0,2) and (1,2).
        float dmin = 100000;
        int imin = 0;
        for (int i = 0; i < requiredSamples; ++i) {
            if (d[i] < dmin) {
                dmin = d[i];
                imin = i;
            }
        }

        // Moyenne des mesures les plus proches dans la direction donnée
        if (imin == 0) {
            averageTwoClosestSamples(0, 1, axis);
        } else if (imin == 1) {
            averageTwoClosestSamples(0, 2, axis);
        } else {
            averageTwoClosestSamples(1, 2, axis);
        }
        normalize(axis);

        // Etat de calibration suivant
        advanceCalibration();
    }

    /**
     * Builds all three axes from the rotation matrix without gestures: device x becomes xAxis,
     * device z becomes yAxis and device -y becomes zAxis. Since x × z = -y, this keeps zAxis =
     * xAxis × yAxis, the relation computeZAxis uses, provided the matrix is a proper rotation with
     * no translation part. The points here are not corrected by the transformed origin.
     */
    private static void computeAxes() {
        // These locals shadow the worldX, worldY and worldZ fields, so the values returned by
        // GetWorldXx and related getters are not touched here.
        float[] worldX = {0, 0, 0, 1};
        float[] worldY = {0, 0, 0, 1};
        float[] worldZ = {0, 0, 0, 1};

        //Transformation into world axes of the reference vectors
        Matrix.multiplyMV(worldX, 0, getRotationMatrix(), 0,
                new float[]{1f, 0, 0, 1}, 0);
        Matrix.multiplyMV(worldY, 0, getRotationMatrix(), 0,
                new float[]{0, 0, 1, 1}, 0);
        Matrix.multiplyMV(worldZ, 0, getRotationMatrix(), 0,
                new float[]{0, -1, 0, 1}, 0);


        //We normalize the three axes
        normalize(worldX);
        normalize(worldY);
        normalize(worldZ);

        //And we copy them to the axes vector
        xAxis[0] = worldX[0];
        xAxis[1] = worldX[1];
        xAxis[2] = worldX[2];

        yAxis[0] = worldY[0];
        yAxis[1] = worldY[1];
        yAxis[2] = worldY[2];

        // Axe Z pris directement dans le repère monde
        zAxis = new float[]{0, 0, 0};
        zAxis[0] = worldZ[0];
        zAxis[1] = worldZ[1];
        zAxis[2] = worldZ[2];
    }

    /**
     * Returns the shared array itself, so callers read live values; the lock only guards reading
     * the reference.
     */
    private static float[] getRotationMatrix() {
        synchronized (accessLock) {
            return rotationMatrix;
        }
    }

    /**
     * Moves to the next CalibrationState by ordinal, so the enum's declaration order defines the
     * sequence; reaching End builds zAxis. Callers already hold accessLock, and Java monitors are
     * reentrant, so the nested synchronized does not block. Always returns 1.
     */
    private static int advanceCalibration() {
        int status = 0;
        synchronized (accessLock) {
            ++calibrationState;
            if (calibrationState == CalibrationState.End.ordinal()) {

                computeZAxis();
            }

            status = 1;
        }

        return status;
    }

    private static float[] getZAxis() {
        return zAxis;
    }

    /**
     * zAxis = xAxis × yAxis, with a fourth element of 0. Its length is the sine of the angle
     * between the calibrated axes, so it is a unit vector only when the x and y gestures were
     * perpendicular.
     */
    private static void computeZAxis() {
        zAxis = new float[]{0, 0, 0, 0};
        zAxis[0] = xAxis[1] * yAxis[2] - xAxis[2] * yAxis[1];
        zAxis[1] = xAxis[2] * yAxis[0] - xAxis[0] * yAxis[2];
        zAxis[2] = xAxis[0] * yAxis[1] - xAxis[1] * yAxis[0];
    }

    /***
     * Android template predefined function
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Returns true without adding items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
