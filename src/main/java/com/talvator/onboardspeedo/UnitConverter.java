/*
 * Converts every stored speedometer between metric and English units in place and saves each one
 * back through update. Distances, speeds and the speed sum change by 1.609344, the kilometres per
 * mile. The wheel diameter changes by 25.4, with four common sizes snapped to whole values, and
 * the measurement and split change by 2.54. Each call applies the factors again, so it should run
 * only on an actual change of units, never twice in the same direction.
 */
package com.talvator.onboardspeedo;

import android.content.Context;

import java.util.List;

public class UnitConverter {
    public static void convertUnits(Context context, boolean toEnglish) {
        SpeedometerDao speedoDao = SpeedometerDao.getInstance(context);
        List<Speedometer> speedoList = speedoDao.getAll();
        for(int i = 0; i < speedoList.size(); i++){
            // for all speedometers, convert the distances, speeds and sizes to the chosen units
            Speedometer speedometer = speedoList.get(i);
            // Dividing by 1.609344 turns kilometres into miles, so 100 becomes about 62.14;
            // multiplying reverses it.
            double value = speedometer.getTotalDistance();
            // convert the total distance
            if(toEnglish)
                speedometer.setTotalDistance(value / 1.609344);
            else
                speedometer.setTotalDistance(value * 1.609344);
            // convert the trip A
            value = speedometer.getTripA();
            if(toEnglish)
                speedometer.setTripA(value / 1.609344);
            else
                speedometer.setTripA(value * 1.609344);
            // convert the trip B
            value = speedometer.getTripB();
            if(toEnglish)
                speedometer.setTripB(value / 1.609344);
            else
                speedometer.setTripB(value * 1.609344);
            // convert the max speed
            value = speedometer.getMaxSpeed();
            if(toEnglish)
                speedometer.setMaxSpeed(value / 1.609344);
            else
                speedometer.setMaxSpeed(value * 1.609344);
            // convert the average speed
            value = speedometer.getAverageSpeed ();
            if(toEnglish)
                speedometer.setAverageSpeed(value / 1.609344);
            else
                speedometer.setAverageSpeed(value * 1.609344);
            // convert the average speed sum
            value = speedometer.getSpeedSum ();
            if(toEnglish)
                speedometer.setSpeedSum(value / 1.609344);
            else
                speedometer.setSpeedSum(value * 1.609344);
            // convert the wheel diameter
            value = speedometer.getWheelDiameter ();
            if(toEnglish) {
                // The cast truncates, so anything from 838.0 to 838.99 hits case 838 and becomes
                // exactly 33.0 rather than 32.99. The reverse table maps 33 back to 838, so these
                // sizes survive repeated switching unchanged.
                switch ((int) value) {
                    case 610:
                        speedometer.setWheelDiameter (28.0);
                        break;
                    case 838:
                        speedometer.setWheelDiameter (33.0);
                        break;
                    case 914:
                        speedometer.setWheelDiameter (36.0);
                        break;
                    case 965:
                        speedometer.setWheelDiameter (38.0);
                        break;
                    default:
                        // Any other size is divided by 25.4 mm per inch, so 500 mm becomes about
                        // 19.69.
                        speedometer.setWheelDiameter (value / 25.4);
                }
            }
            else {
                // Truncation applies here too: 28.7 falls into case 28 and becomes 610 mm instead
                // of about 729.
                switch ((int) value) {
                    case 28:
                        speedometer.setWheelDiameter (610.0);
                        break;
                    case 33:
                        speedometer.setWheelDiameter (838.0);
                        break;
                    case 36:
                        speedometer.setWheelDiameter (914.0);
                        break;
                    case 38:
                        speedometer.setWheelDiameter (965.0);
                        break;
                    default:
                        speedometer.setWheelDiameter (value * 25.4);
                }
            }
            // convert the measurement distance
            value = speedometer.getMeasurement();
            // The measurement and split use 2.54, the centimetres per inch, so 10 becomes about
            // 3.94 going to English.
            if(toEnglish)
                speedometer.setMeasurement(value / 2.54);
            else
                speedometer.setMeasurement(value * 2.54);
            // convert the split distance
            value = speedometer.getSplit();
            if(toEnglish)
                speedometer.setSplit(value / 2.54);
            else
                speedometer.setSplit(value * 2.54);
            // update the speedometer list with converted units
            speedoDao.update(speedometer);
        }
    }
}
