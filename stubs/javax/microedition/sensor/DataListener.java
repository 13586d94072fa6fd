/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public interface DataListener {
    void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost);
}
