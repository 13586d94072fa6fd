/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public final class ChannelInfo {
    private final String name;

    public ChannelInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
