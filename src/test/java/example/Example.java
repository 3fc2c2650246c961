package example;

import static lorviren.Lorviren.*;

import java.io.File;

/** Seeds a folder and prints its magnet with the address it listens on. */
public class Example {
	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]).getAbsoluteFile();
		setBindAddr("127.0.0.1:0");
		if (!create(System.getProperty("java.io.tmpdir")))
			throw new IllegalStateException(error());
		long t = addTorrentFromBytes(folder.getParent(), createTorrentFile(folder.getPath()));
		startTorrent(t);
		System.out.println(torrentMagnet(t) + "&x.pe=" + listenAddr());
		Thread.currentThread().join();
	}
}
