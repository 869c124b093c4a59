/*
 * Listens on loopback port 80 as the counter, has an HttpSendThread report a click on ad 42, and
 * checks the first two lines of the HTTP request it sends before answering with an empty 200.
 */
package a.b.c;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The count report reaches the counter (its host name resolves to loopback through the hosts file in the argLine). */
@RunWith(RobolectricTestRunner.class)
public class HttpSendThreadTest {
	@Test
	public void sendsTheCountAsOneGetOnItsOwnThread() throws Exception {
		// Binding loopback port 80 fails the test at once if another process already holds that
		// port; the try closes the socket even when an assertion fails.
		try (ServerSocket counter = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			// Without a timeout, accept would block forever if the sender never connects; after 10
			// s it throws SocketTimeoutException instead.
			counter.setSoTimeout(10000);
			HttpSendThread sender = new HttpSendThread("356938035643809");
			// The sender connects on its own thread; since the socket already listens, its
			// connection waits in the backlog until accept below takes it.
			sender.send("click", 42);
			try (Socket socket = counter.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
				assertEquals("GET /count/do?type=click&mac=356938035643809&from=publisher&adsid=42 HTTP/1.1", in.readLine());
				assertEquals("Host: sdk.api.counter.example", in.readLine());
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			}
			// join waits at most 10 s, so a sender that never ends cannot hang the test.
			sender.join(10000);
		}
	}
}
