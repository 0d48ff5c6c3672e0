/*
 * Stand-in for a time server: answers SNTP on loopback UDP with this machine's clock plus an offset
 * given at its start.
 */
package stub;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TimeServer {

	/**
	 * Serves on the port (0: any free one) and returns it; does nothing when the port is served
	 * already, as by an earlier start in this JVM.
	 */
	public static int start(int port, long offsetMillis) throws IOException {
		DatagramSocket socket;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (BindException e) {
			return port;
		}
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket in = new DatagramPacket(new byte[48], 48);
					socket.receive(in);
					NtpV3Impl request = new NtpV3Impl();
					request.setDatagramPacket(in);
					NtpV3Impl reply = new NtpV3Impl();
					reply.setMode(NtpV3Packet.MODE_SERVER);
					reply.setVersion(NtpV3Packet.VERSION_3);
					reply.setStratum(1);
					reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
					reply.setReferenceTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis));
					// The reference time here is the current shifted clock, and the receive
					// timestamp copies it; a real NTP server reports when its clock was last set
					// and stamps each request's arrival.
					reply.setReceiveTimeStamp(reply.getReferenceTimeStamp());
					reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis));
					DatagramPacket out = reply.getDatagramPacket();
					out.setSocketAddress(in.getSocketAddress());
					socket.send(out);
				}
			} catch (IOException e) {
				socket.close();
			}
		}, "time-server");
		thread.setDaemon(true);
		thread.start();
		return socket.getLocalPort();
	}
}
