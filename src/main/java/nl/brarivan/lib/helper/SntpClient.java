/*
 * Queries an NTP server once over UDP through commons-net and reduces the answer to a clock
 * offset, reading the host and port settings on every call so they can change while the app runs.
 */
package nl.brarivan.lib.helper;

import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Asks a time server (SNTP) how far this device's clock is off. The settings slim.ntp.host and
 * slim.ntp.port name the server.
 */
public class SntpClient {
	private static final int TIMEOUT = 3000; // in ms

	/**
	 * The time server's clock less this device's, in ms; 0 when no answer comes in time.
	 */
	public static int retreiveTimeOffset() {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(TIMEOUT);
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("slim.ntp.host", "127.0.0.1")),
					Integer.getInteger("slim.ntp.port", 12300));
			info.computeDetails();
			// A null offset is reported as 0, the same as no answer; intValue narrows the long to
			// an int.
			return info.getOffset() == null ? 0 : info.getOffset().intValue();
		} catch (IOException e) {
			Log.w("SlimLib - Sntp", "no time: " + e.getMessage());
			return 0;
		} finally {
			client.close();
		}
	}
}
