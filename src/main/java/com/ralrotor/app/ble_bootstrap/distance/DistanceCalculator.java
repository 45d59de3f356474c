/*
 * Estimates a distance from a signal strength and a reference transmit power, using a power curve
 * shaped by three coefficients given at construction.
 */
package com.ralrotor.app.ble_bootstrap.distance;

public class DistanceCalculator {
    private static final boolean VERBOSE = false;
    private double coefficient1;
    private double coefficient2;
    private double coefficient3;

    public DistanceCalculator(double coefficient1, double coefficient2, double coefficient3){
        this.coefficient1 = coefficient1;
        this.coefficient2 = coefficient2;
        this.coefficient3 = coefficient3;
    }
    public double calculateDistance(int txPower, double rssi) {
        double accuracy;
        // An rssi of exactly 0 returns -1.0 instead of a distance.
        if (rssi == 0) {
            accuracy = -1.0;
        }
        else {
            double ratio = rssi*1.0/txPower;
            // If the ratio is below 1, a plain tenth power is used, so rssi -50 and txPower -60
            // give 0.833^10, about 0.16.
            if (ratio < 1.0) {
                accuracy =  Math.pow(ratio,10);
            }
            else {
                accuracy =  (coefficient1) * Math.pow(ratio,coefficient2) + coefficient3;
            }
        }
        return accuracy;
    }


}
