package lorviren;

import static lorviren.Lorviren.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.junit.*;

public class LorvirenTest {
	Path dir;
	Process seeder;

	@Before public void up() throws IOException {
		dir = Files.createTempDirectory("lorviren");
		setBindAddr(":0");
		assertTrue(create(dir.toString()));
	}

	@After public void down() {
		close();
		if (seeder != null) seeder.destroy();
	}

	Path folder(String name) throws IOException {
		Path f = dir.resolve(name);
		Files.write(Files.createDirectories(f.resolve("sub")).resolve("b.txt"), name.getBytes());
		return Files.write(f.resolve("a.bin"), new byte[100000]).getParent();
	}

	long made(Path f) {
		return addTorrentFromBytes(dir.toString(), createTorrentFile(f.toString()));
	}

	/** The magnet of f, seeded by the example in another process. */
	String seed(Path f) throws IOException {
		seeder = new ProcessBuilder("java", "-Djava.library.path=target/lib", "-cp", System.getProperty("java.class.path"),
				"example.Example", f.toString()).start();
		return new BufferedReader(new InputStreamReader(seeder.getInputStream())).readLine();
	}

	void until(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; !c.getAsBoolean(); i++) { assertTrue(i < 300); Thread.sleep(100); }
	}

	@Test public void engineListensOrSaysWhyNot() throws Exception {
		assertTrue(port(0).endsWith(listenAddr()));
		assertTrue(portCheck());
		try (ServerSocket taken = new ServerSocket(0)) {
			close();
			setBindAddr(":" + taken.getLocalPort());
			assertFalse(create(dir.toString()));
			assertNotEquals("", error());
			setBindAddr(":0");
			assertTrue(create(dir.toString()));
		}
	}

	@Test public void pauseAndResume() throws Exception {
		long t = made(folder("p")), u = made(folder("q"));
		startTorrent(t);
		pause();
		assertFalse(torrentActive(t));
		resume();
		assertTrue(torrentActive(t) && !torrentActive(u));
	}

	@Test public void addsFourWays() throws Exception {
		Path f = dir.resolve("f.torrent");
		Files.write(f, createTorrentFile(folder("f").toString()));
		byte[] u = createTorrentFile(folder("u").toString());
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", e -> { e.sendResponseHeaders(200, u.length); e.getResponseBody().write(u); e.close(); });
		http.start();
		assertTrue(addTorrent(f.toString()) > 0);
		assertEquals(-1, addTorrent(f.toString()));
		assertTrue(addTorrentFromURL("http://localhost:" + http.getAddress().getPort() + "/", dir.toString()) > 0);
		assertTrue(addMagnet("magnet:?xt=urn:btih:" + "1".repeat(40), dir.toString()) > 0);
		assertEquals(-1, addMagnet("magnet:?xt=bad", dir.toString()));
		assertEquals(-1, addTorrentFromBytes(dir.toString(), u));
		assertEquals(3, count());
		http.stop(0);
	}

	@Test public void savesAndLoads() throws Exception {
		long t = made(folder("s"));
		torrentFilesCheck(t, 1, false);
		torrentSetName(t, "shown");
		byte[] saved = saveTorrent(t), meta = getTorrent(t);
		removeTorrent(t);
		t = loadTorrent(dir.toString(), saved);
		assertArrayEquals(meta, getTorrent(t));
		assertEquals("shown", torrentName(t));
		assertFalse(torrentFiles(t, 1).getCheck());
	}

	@Test public void downloadsFromASeeder() throws Exception {
		Path f = folder("x");
		long t = addMagnet(seed(f), dir.resolve("dl").toString());
		assertEquals(StatusPaused, torrentStatus(t));
		assertTrue(downloadMetadata(t));
		startTorrent(t);
		assertTrue(waitAll());
		assertEquals(StatusSeeding, torrentStatus(t));
		assertArrayEquals(Files.readAllBytes(f.resolve("a.bin")), Files.readAllBytes(dir.resolve("dl/x/a.bin")));
	}

	@Test public void queuesPastActiveCount() throws Exception {
		setActiveCount(1);
		setQueueTimeout(2);
		long a = addMagnet("magnet:?xt=urn:btih:" + "2".repeat(40), dir.toString());
		long b = addMagnet("magnet:?xt=urn:btih:" + "3".repeat(40), dir.toString());
		startTorrent(a);
		startTorrent(b);
		assertEquals(StatusQueued, torrentStatus(b));
		until(() -> torrentStatus(b) == StatusDownloading);
		assertEquals(StatusQueued, torrentStatus(a));
		setActiveCount(3);
	}

	@Test public void details() throws Exception {
		long t = made(folder("n"));
		assertEquals("n", torrentName(t));
		assertTrue(torrentMagnet(t).contains(torrentHash(t)));
		assertEquals("Lorviren", torrentInfo(t).getCreator());
		assertEquals(7, torrentPiecesCount(t));
		until(() -> torrentPendingBytesCompleted(t) == 100001);
		assertNull(createTorrentFile(dir.resolve("none").toString()));
		assertNotEquals("", error());
	}

	@Test public void compactsPieceStates() throws Exception {
		Path f = folder("c");
		long t = made(f), u = addTorrentFromBytes(dir.resolve("none").toString(), createTorrentFile(folder("e").toString()));
		until(() -> pendingCompleted(t));
		Files.delete(f.resolve("sub/b.txt"));
		checkTorrent(t);
		until(() -> torrentPiecesCompactCount(t, 7) == 1 && torrentPiecesCompact(t, 0) == PiecePartial);
		torrentPiecesCompactCount(t, 1);
		assertEquals(PieceComplete, torrentPiecesCompact(t, 0));
		torrentPiecesCompactCount(u, 7);
		startTorrent(u);
		until(() -> torrentPiecesCompact(u, 0) == PieceEmpty);
		torrentFilesCheckAll(u, false);
		assertEquals(PieceUnpended, torrentPiecesCompact(u, 0));
	}

	@Test public void selectsAndDeletesUnselected() throws Exception {
		Path f = folder("l");
		long t = made(f);
		torrentFilesCheckFilter(t, ".txt", false);
		assertEquals(100000, torrentPendingBytesLength(t));
		torrentFileDeleteUnselected(t);
		assertFalse(Files.exists(f.resolve("sub/b.txt")));
		assertTrue(Files.exists(f.resolve("a.bin")));
	}

	@Test public void renamesOnDisk() throws Exception {
		long t = made(folder("w"));
		assertTrue(torrentFileRename(t, 1, "c.txt"));
		assertTrue(torrentRename(t, "v"));
		assertTrue(Files.exists(dir.resolve("v/sub/c.txt")));
		checkTorrent(t);
		until(() -> torrentStatus(t) == StatusPaused && pendingCompleted(t));
		assertFalse(torrentFileRename(t, 1, "../../none/x"));
	}
}
