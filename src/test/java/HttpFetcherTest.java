/*
 * Tests HttpFetcher against an in-process HttpServer on a loopback port chosen by the OS, started
 * once per class after a headless MIDP emulator. Each route gives one behaviour: a plain page, a
 * redirect, a 404, an oversize body, a cut stream, and a slow stream gated by latches. The
 * catch-all handler records the last exchange and its request body in static fields, which tests
 * read after request returns. HttpFetcher's mode, gateway and state are static and shared across
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpFetcherTest
{

	static final byte[]					PAGE = "Hello page".getBytes();

	static HttpServer					server;
	static String						base;
	/**
	 * The handler sets these before replying, so once request has returned they describe that
	 * request, even though handlers run on the cached pool's threads.
	 */
	static HttpExchange					last;
	static byte[]						lastBody;
	/**
	 * The slow-stream test recreates these; the /slow handler blocks on them between bytes.
	 */
	static CountDownLatch				release1, release2;

	@BeforeClass
	public static void startServer() throws Exception
	{
		Headless.main(new String[0]);
		// Port 0 lets the OS pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			lastBody = ex.getRequestBody().readAllBytes();
			last = ex;
			reply(ex, 200, PAGE);
		});
		// Redirects with an empty body to a path the catch-all route serves, so the redirect test
		// can check the recorded path.
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", base + "/page");
			reply(ex, 302, new byte[0]);
		});
		server.createContext("/missing", ex -> reply(ex, 404, PAGE));
		// 20 KiB of zeros; the failure test expects this size to end as Error 11.
		server.createContext("/big", ex -> reply(ex, 200, new byte[20 * 1024]));
		// A length of 0 makes the reply chunked; part of the page is written, then the handler
		// throws before closing, so the stream never finishes.
		server.createContext("/cut", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(PAGE);
			ex.getResponseBody().flush();
			throw new IllegalStateException("connection cut");
		});
		// Declares 3 bytes and sends A, B and C one at a time, each later byte waiting on its
		// latch, so the test can act between bytes.
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, 3);
			OutputStream out = ex.getResponseBody();
			try
			{
				out.write('A');
				out.flush();
				release1.await();
				out.write('B');
				out.flush();
				release2.await();
				out.write('C');
			}
			catch (InterruptedException e)
			{
			}
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException
	{
		// Headers, including the length, must be sent before the body is written.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * Polls every 10 ms for up to 20 s and fails with "timed out" instead of hanging.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the text of the form's first item, or null while the form is empty; that item must
	 * be a StringItem.
	 */
	static String shown(Displayable screen)
	{
		Form form = (Form) screen;
		return form.size() == 0 ? null : ((StringItem) form.get(0)).getText();
	}

	@Test
	public void startShowsThePageOnTheScreen() throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		try (FileOutputStream out = new FileOutputStream(jad))
		{
			out.write(("Game-Url: " + base + "/start\n").getBytes());
		}
		// The JAD gives startApp its Game-Url, and the MIDlet's thread fetches /start from the
		// catch-all route.
		Headless.main(new String[] { "--propertiesjad", jad.getPath(), "GameMIDlet" });
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		await(() -> display.getCurrent() instanceof Form && shown(display.getCurrent()) != null);
		assertEquals("Hello page", shown(display.getCurrent()));
	}

	@Test
	public void getLeavesThePageInBody()
	{
		HttpFetcher fetcher = new HttpFetcher(new GameScreen());
		fetcher.request("GET", base + "/page");
		assertArrayEquals(PAGE, fetcher.body);
	}

	@Test
	public void redirectIsFollowedToLocation()
	{
		HttpFetcher fetcher = new HttpFetcher(new GameScreen());
		fetcher.request("GET", base + "/moved");
		assertArrayEquals(PAGE, fetcher.body);
		assertEquals("/page", last.getRequestURI().getPath());
	}

	@Test
	public void failuresShowTheirCodeOnTheScreen() throws Exception
	{
		// Binds and then closes, which leaves a port that most likely has no listener, for the
		// refused-connection case.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String[][] cases = { { base + "/missing", "Error 13" }, { base + "/big", "Error 11" },
				{ base + "/cut", "Error 11" }, { "http://127.0.0.1:" + closed.getLocalPort() + "/", "Error 10" } };
		for (String[] c : cases)
		{
			GameScreen screen = new GameScreen();
			new HttpFetcher(screen).request("GET", c[0]);
			assertEquals(1, screen.size());
			assertEquals(c[1], shown(screen));
		}
	}

	@Test
	public void readIsPausedResumedAndCancelled() throws Exception
	{
		release1 = new CountDownLatch(1);
		release2 = new CountDownLatch(1);
		HttpFetcher fetcher = new HttpFetcher(new GameScreen());
		Thread reader = new Thread(() -> fetcher.request("GET", base + "/slow"));
		reader.start();
		// body holds the bytes read so far; a length of 1 means A arrived and the handler is now
		// blocked on release1.
		await(() -> fetcher.body != null && fetcher.body.length == 1);
		// The reader is expected to sit in a timed sleep at state 2 with B available, so body must
		// still be "A".
		HttpFetcher.state = 2;
		release1.countDown();
		await(() -> reader.getState() == Thread.State.TIMED_WAITING);
		assertEquals("A", new String(fetcher.body));
		// At state 1 the reader resumes and picks up B.
		HttpFetcher.state = 1;
		await(() -> fetcher.body.length == 2);
		// Cancelling before C is released leaves body at "AB"; join caps the wait at 20 s.
		HttpFetcher.cancel();
		release2.countDown();
		reader.join(20000);
		assertEquals("AB", new String(fetcher.body));
	}

	@Test
	public void formPostSendsTheText() throws Exception
	{
		HttpFetcher fetcher = new HttpFetcher(new GameScreen());
		// Non-ASCII text checks that the body goes out as UTF-8, and the lowercase "post" checks
		// case-insensitive method matching.
		fetcher.postText = "name=Привет";
		fetcher.request("post", base + "/form");
		assertEquals("POST", last.getRequestMethod());
		assertEquals("application/x-www-form-urlencoded", last.getRequestHeaders().getFirst("Content-Type"));
		assertEquals("name=Привет", new String(lastBody, "utf-8"));
	}

	@Test
	public void bytesPostSendsTheBytes()
	{
		HttpFetcher fetcher = new HttpFetcher(new GameScreen());
		// Includes 0 and -1 to check that the bytes arrive unchanged.
		fetcher.postBytes = new byte[] { 0, 1, -1, 2 };
		fetcher.request("POSTBYTES", base + "/bytes");
		assertEquals("POST", last.getRequestMethod());
		assertEquals("application/octet-stream", last.getRequestHeaders().getFirst("Content-Type"));
		assertArrayEquals(fetcher.postBytes, lastBody);
	}

	@Test
	public void gatewayGetsThePathAndTheHost()
	{
		HttpFetcher.mode = 1;
		// Points the gateway at the local server, so the outside host reaches here; the test
		// expects the path to be kept and the host to be sent in X-Online-Host.
		HttpFetcher.gateway = server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		try
		{
			new HttpFetcher(new GameScreen()).request("GET", "http://game.example/top");
		}
		finally
		{
			// mode is static, so it is reset here to keep it from affecting later tests.
			HttpFetcher.mode = 0;
		}
		assertEquals("/top", last.getRequestURI().getPath());
		assertEquals("game.example", last.getRequestHeaders().getFirst("X-Online-Host"));
	}

}
