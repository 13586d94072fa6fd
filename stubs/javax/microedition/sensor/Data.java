/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public final class Data {
    private final ChannelInfo channel;
    private final int[] values;

    public Data(ChannelInfo channel, int[] values) {
        this.channel = channel;
        this.values = values;
    }

    public ChannelInfo getChannelInfo() {
        return channel;
    }

    public int[] getIntValues() {
        return values;
    }
}
