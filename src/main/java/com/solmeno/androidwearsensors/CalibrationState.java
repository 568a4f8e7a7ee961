/*
 * Ordered calibration steps; HandHeld advances through them by incrementing the ordinal.
 */
package com.solmeno.androidwearsensors;

public enum CalibrationState {
    Boot,
    WaitForXCalibration,
    WaitForYCalibration,
    End
}
