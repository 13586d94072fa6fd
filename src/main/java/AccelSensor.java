/*
 * Reads an acceleration sensor and compares live readings with recorded ones. openSensor, called
 * from the constructor, finds the sensor, stores its channel names and registers this object as
 * listener; dataReceived then keeps the latest value of each of the three channels. handleEvent
 * stores the current reading as a sample or clears all samples, and hasMatchingSample reports
 * whether the current reading lies within Theme.hitTolerance of any stored sample on all three
 * axes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class AccelSensor implements DataListener {
	/**
	 * Latest integer reading per axis, in the same order as channelNames; all three stay zero
	 * until the first callback arrives.
	 */
	private int[] channelValues = new int[3];
	private String[] channelNames = new String[3];
	
	private SensorConnection connection;
	private String sensorUrl;

	/**
	 * Recorded readings as ColorUtil objects holding x, y and z; grows on each record event and
	 * empties only on reset.
	 */
	private Vector samples;
	
	public AccelSensor() {
		samples = new Vector();
		openSensor();
	}

	private void openSensor() {
        SensorInfo[] sensors = SensorManager.findSensors("acceleration", null);
                    
		for (int i = 0; i < sensors.length; i++) {
			SensorInfo sensorInfo = sensors[i];     
			// When several sensors are found, the URL and channel names of the last one are the
			// ones kept.
			sensorUrl = sensorInfo.getUrl();
			ChannelInfo[] infos = sensorInfo.getChannelInfos();
			for (int j = 0; j < infos.length; j++) {
				ChannelInfo channelInfo = infos[j];
				channelNames[j] = channelInfo.getName();
			}
		}
        try {
			// With no sensor found there is nothing to open, and no readings come.
			if (sensorUrl == null) return;
			connection = (SensorConnection) Connector.open(sensorUrl);
			// A buffer size of 1 asks for one value per channel in each callback, so dataReceived
			// sees only the newest reading.
			connection.setDataListener(this, 1);    
        } catch (IOException e) {
           e.printStackTrace();
        }      
    }
    
    public final void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost) {
		// Getting all channel data in a loop
		for(int k=0; k<data.length; k++) {
              
			// Channels are matched by name rather than by position; a channel whose name matches
			// none of the three is ignored.
			if (data[k].getChannelInfo().getName().compareTo(channelNames[0]) == 0) {
				channelValues[0] = data[k].getIntValues()[0];
			} else if (data[k].getChannelInfo().getName().compareTo(channelNames[1]) == 0) {
				channelValues[1] = data[k].getIntValues()[0];
			} else if (data[k].getChannelInfo().getName().compareTo(channelNames[2]) == 0) {
				channelValues[2] = data[k].getIntValues()[0];
			}
		}
    }

	public final void handleEvent(int key) {
		if (key == KeyCodes.EVENT_RECORD) {
			samples.addElement(new ColorUtil(channelValues[0], channelValues[1], channelValues[2]));
		} else if (key == KeyCodes.EVENT_RESET) {
			samples.removeAllElements();
		}
	}
	
	public final boolean hasMatchingSample() {
		int px = channelValues[0];
		int py = channelValues[1];
		int pz = channelValues[2];
		
		int hitTolerance = Theme.hitTolerance;

		for (int i = 0, c = samples.size(); i < c; i++) {
			ColorUtil s = (ColorUtil) samples.elementAt(i);
			// A sample matches only if every axis differs from the current reading by less than
			// hitTolerance; with tolerance 100, a sample x of 500 against a reading of 600 fails
			// because both bounds are strict.
			if ((
				   (s.x > (px - hitTolerance))
				&& (s.x < (px + hitTolerance))
				&& (s.y > (py - hitTolerance))
				&& (s.y < (py + hitTolerance))
				&& (s.z > (pz - hitTolerance))
				&& (s.z < (pz + hitTolerance))
				   )
				) {
				return true;
			}
		}
		return false;
	}	
}
