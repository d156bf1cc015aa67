/*
 * Read action whose String result the system fills with the calibration date.
 */
package fr.m2m.bart.actions;

public class ActionGetCalibrationDate extends ActionBaseGet<String> {
}
