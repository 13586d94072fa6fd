/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
