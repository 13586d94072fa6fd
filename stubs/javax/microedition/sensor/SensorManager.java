/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public final class SensorManager {
    /**
     * The phone has one accelerometer, with the channels axis_x, axis_y and axis_z.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity)) {
            return new SensorInfo[0];
        }
        ChannelInfo[] channels = {
            new ChannelInfo("axis_x"), new ChannelInfo("axis_y"), new ChannelInfo("axis_z")
        };
        return new SensorInfo[] {new SensorInfo("sensor:acceleration", channels)};
    }
}
