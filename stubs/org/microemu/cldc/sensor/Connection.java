/*
 * Stands in for the phone's accelerometer: MicroEmulator's handler for "sensor:" URLs. The phone's
 * position is the text file named by the system property accel.file, three integers "x y z";
 * edit the file to tilt the phone. No file, no readings.
 */
package org.microemu.cldc.sensor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {
    private volatile DataListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    /**
     * From now on the file is read about every 100 ms, and each reading goes to the listener as
     * one Data per channel.
     */
    public void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        Thread reader = new Thread(this, "accelerometer");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        listener = null;
    }

    public void run() {
        ChannelInfo[] channels = SensorManager.findSensors("acceleration", null)[0].getChannelInfos();
        DataListener current;
        while ((current = listener) != null) {
            try {
                String[] xyz = new String(Files.readAllBytes(Paths.get(System.getProperty("accel.file"))))
                        .trim().split("\\s+");
                Data[] data = new Data[channels.length];
                for (int i = 0; i < data.length; i++) {
                    data[i] = new Data(channels[i], new int[] {Integer.parseInt(xyz[i])});
                }
                current.dataReceived(this, data, false);
            } catch (Exception e) {
                // No file or no reading in it: nothing is sent.
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
