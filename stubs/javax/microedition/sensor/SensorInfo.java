/*
 * Stands in for the phone's accelerometer API (JSR 256), which no registry serves. Only what
 * AccelSensor calls is here; the readings come from org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public final class SensorInfo {
    private final String url;
    private final ChannelInfo[] channels;

    public SensorInfo(String url, ChannelInfo[] channels) {
        this.url = url;
        this.channels = channels;
    }

    public String getUrl() {
        return url;
    }

    public ChannelInfo[] getChannelInfos() {
        return channels;
    }
}
