/*
 * Read action whose Boolean result holds the Pa calibration status.
 */
package fr.m2m.bart.actions;

public class ActionGetPaCalibrationStatus extends ActionBaseGet<Boolean> {
}
