package example;

import java.io.File;
import lorviren.Lorviren;

/** Seeds a folder and prints its magnet with the address it listens on. */
public class Example {
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
		Lorviren.setBindAddr("127.0.0.1:0");
		if (!Lorviren.create(System.getProperty("java.io.tmpdir")))
			throw new IllegalStateException(Lorviren.error());
		long t = Lorviren.addTorrentFromBytes(folder.getParent(), Lorviren.createTorrentFile(folder.getPath()));
		Lorviren.startTorrent(t);
		System.out.println(Lorviren.torrentMagnet(t) + "&x.pe=" + Lorviren.listenAddr());
		Thread.currentThread().join();
	}
}
