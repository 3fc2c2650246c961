/*
 * Exercises the static Lorviren engine API through JUnit, with each test getting a fresh temp
 * directory and an engine bound to an ephemeral port, set up in up and torn down in down. Helpers
 * build sample folders, turn them into torrents, add placeholder magnets and poll conditions with
 * a timeout. One test starts example.Example in a separate JVM as a seeder and reads its magnet
 * from the first line of that process's output.
 */
package lorviren;

import static lorviren.Lorviren.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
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
		// The storage setter is static, so the in-memory storage installed by downloadsFromASeeder
		// is replaced with null here rather than left for later tests.
		torrentStorageSet(null);
		if (seeder != null) seeder.destroy();
	}

	Path folder(String name) throws IOException {
		Path f = dir.resolve(name);
		// Each folder holds sub/b.txt containing the folder name and a.bin of 100000 zero bytes,
		// so folder("n") totals 100001 bytes.
		Files.write(Files.createDirectories(f.resolve("sub")).resolve("b.txt"), name.getBytes());
		return Files.write(f.resolve("a.bin"), new byte[100000]).getParent();
	}

	long magnet(int c) {
		// Repeating one digit 40 times forms a 40-character info hash, for example c=1 gives forty
		// 1s; the magnet carries no tracker or peer.
		return addMagnet("magnet:?xt=urn:btih:" + String.valueOf(c).repeat(40), dir.toString());
	}

	long made(Path f) {
		return addTorrentFromBytes(dir.toString(), createTorrentFile(f.toString()));
	}

	/** The magnet of f, seeded by the example in another process. */
	String seed(Path f) throws IOException {
		seeder = new ProcessBuilder("java", "-Djava.library.path=target/lib", "-cp", System.getProperty("java.class.path"),
				"example.Example", f.toString()).start();
		// Only the first line is read: the seeder prints its magnet with x.pe set to its listen
		// address, so the downloader can reach it directly.
		return new BufferedReader(new InputStreamReader(seeder.getInputStream())).readLine();
	}

	void until(java.util.function.BooleanSupplier c) throws InterruptedException {
		// Polls every 100 ms and fails after 300 tries, about 30 seconds.
		for (int i = 0; !c.getAsBoolean(); i++) { assertTrue(i < 300); Thread.sleep(100); }
	}

	@Test public void engineListensPausesOrSaysWhyNot() throws Exception {
		assertTrue(port(0).endsWith(listenAddr()) && portCheck());
		long t = made(folder("p")), u = made(folder("q"));
		startTorrent(t);
		pause();
		assertTrue(paused() && !torrentActive(t));
		resume();
		assertTrue(torrentActive(t) && !torrentActive(u));
		setBindAddr("not an address");
		assertFalse(create(dir.toString()));
		assertNotEquals("", error());
	}

	@Test public void addsFourWaysAndKeeps() throws Exception {
		Path f = dir.resolve("f.torrent");
		Files.write(f, createTorrentFile(folder("f").toString()));
		byte[] u = createTorrentFile(folder("u").toString());
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", e -> { e.sendResponseHeaders(200, u.length); e.getResponseBody().write(u); e.close(); });
		http.start();
		long t = addTorrent(f.toString());
		// Adding the same torrent file a second time returns -1.
		assertEquals(-1, addTorrent(f.toString()));
		addTorrentFromURL("http://localhost:" + http.getAddress().getPort() + "/", dir.toString());
		magnet(1);
		assertEquals(-1, addMagnet("magnet:?xt=bad", dir.toString()));
		// Three torrents: the file, the one served over HTTP, and magnet(1); the malformed magnet
		// is not counted.
		assertEquals(3, count());
		http.stop(0);
		torrentFilesCheck(t, 1, false);
		torrentSetName(t, "shown");
		byte[] saved = saveTorrent(t), meta = getTorrent(t);
		checkTorrent(t);
		removeTorrent(t);
		// Reloading from the saved state must restore the same metadata, the name set above and
		// file 1 left unchecked.
		t = loadTorrent(dir.toString(), saved);
		assertArrayEquals(meta, getTorrent(t));
		assertEquals("shown", torrentName(t));
		assertFalse(torrentFiles(t, 1).getCheck());
	}

	@Test public void downloadsFromASeeder() throws Exception {
		Path f = folder("x");
		byte[] x = Files.readAllBytes(f.resolve("a.bin"));
		String m = seed(f);
		long t = addMagnet(m, dir.resolve("dl").toString());
		assertTrue(downloadMetadata(t));
		until(() -> torrentPeersCount(t) > 0);
		assertTrue(torrentPeers(t, 0).getAddr().startsWith("127.0.0.1"));
		startTorrent(t);
		assertTrue(waitAll());
		assertEquals(StatusSeeding, torrentStatus(t));
		assertArrayEquals(x, Files.readAllBytes(dir.resolve("dl/x/a.bin")));
		removeTorrent(t);
		Map<String, byte[]> kept = new HashMap<>();
		torrentStorageSet(new FileStorageTorrent() {
			public void createZeroLengthFile(String p, String f) {}
			public long readFileAt(String p, String f, Buffer b, long off) throws Exception { return b.write(kept.get(f), off, b.length()); }
			public void remove(String p, String f) {}
			public void rename(String p, String o, String n) {}
			public long writeFileAt(String p, String f, byte[] b, long off) {
				// Each file gets a 100000-byte buffer, sized for a.bin; the one-byte b.txt also
				// fits.
				System.arraycopy(b, 0, kept.computeIfAbsent(f, k -> new byte[100000]), (int) off, b.length);
				return b.length;
			}
		});
		// The path "none" is never written to disk because the storage above handles every write.
		startTorrent(addMagnet(m, "none"));
		assertTrue(waitAll());
		assertArrayEquals(x, kept.get("x/a.bin"));
	}

	@Test public void queuesPastActiveCount() throws Exception {
		setActiveCount(1);
		setQueueTimeout(2);
		long a = magnet(2), b = magnet(3);
		checkTorrent(a);
		assertFalse(torrentRename(a, "r"));
		// A magnet whose metadata has not arrived reports zero pieces and zero piece length.
		assertEquals(0, torrentPiecesCount(a) + torrentPieceLength(a));
		startTorrent(a);
		startTorrent(b);
		// With one active slot, b waits; once the two-second queue timeout passes it takes the
		// slot and a becomes queued.
		assertEquals(StatusQueued, torrentStatus(b));
		until(() -> torrentStatus(b) == StatusDownloading);
		assertEquals(StatusQueued, torrentStatus(a));
		setActiveCount(3);
	}

	@Test public void detailsAndPieceStates() throws Exception {
		Path f = folder("n");
		long t = made(f);
		assertEquals("n", torrentName(t));
		assertTrue(torrentMagnet(t).contains(torrentHash(t)));
		assertEquals("Lorviren", torrentInfo(t).getCreator());
		assertEquals(7, torrentPiecesCount(t));
		until(() -> torrentPendingBytesCompleted(t) == 100001);
		Files.delete(f.resolve("sub/b.txt"));
		checkTorrent(t);
		// After b.txt is deleted and rechecked, the seven pieces folded into one group read as
		// partial.
		until(() -> torrentPiecesCompactCount(t, 7) == 1 && torrentPiecesCompact(t, 0) == PiecePartial);
		torrentPiecesCompactCount(t, 1);
		assertEquals(PieceComplete, torrentPiecesCompact(t, 0));
		startTorrent(t);
		until(() -> torrentPiecesCompact(t, 6) == PieceEmpty);
		torrentFilesCheckAll(t, false);
		assertEquals(PieceUnpended, torrentPiecesCompact(t, 6));
		assertNull(createTorrentFile(dir.resolve("none").toString()));
		assertNotEquals("", error());
	}

	@Test public void renamesSelectsAndDeletes() throws Exception {
		long t = made(folder("w"));
		assertTrue(torrentFileRename(t, 1, "c.txt"));
		assertTrue(torrentRename(t, "v"));
		checkTorrent(t);
		until(() -> torrentStatus(t) == StatusPaused && pendingCompleted(t));
		// A new name that climbs out of the torrent folder with .. is rejected.
		assertFalse(torrentFileRename(t, 1, "../../none/x"));
		torrentFilesCheckFilter(t, ".txt", false);
		// Deselecting the .txt files leaves only a.bin's 100000 bytes pending.
		assertEquals(100000, torrentPendingBytesLength(t));
		torrentFileDeleteUnselected(t);
		assertFalse(Files.exists(dir.resolve("v/sub/c.txt")));
		assertTrue(Files.exists(dir.resolve("v/a.bin")));
	}
}
