/*
 * Entry point of the library: its static block starts the runtime through Seq and then runs _init,
 * and each proxy class triggers that block through touch before use. It holds the piece and status
 * codes, the web-seed numbers and static native calls for global settings, for adding or creating
 * torrents, and for querying or controlling a torrent by a long idx. The two nested proxies let
 * native objects known by refnum serve as FileStorageTorrent and MetainfoBuilder.
 */
package lorviren;

import go.Seq;

public abstract class Lorviren {
    static {
        // Initialize Go runtime.
        Seq.touch();
        // Runs after Seq.touch, so the runtime is up before this package's native init.
        _init();
    }

    /**
     * Private constructor plus abstract keeps the class from being instantiated; it only holds
     * statics.
     */
    private Lorviren() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    /**
     * Piece state codes span 0 to 5 but are declared out of order: Empty 0, Complete 1, Checking
     * 2, Partial 3, Writing 4, Unpended 5.
     */
    public static final int PieceComplete = 1;

    public static final int PieceChecking = 2;

    public static final int PieceUnpended = 5;

    public static final int PieceWriting = 4;

    /**
     * Web-seed numbers: a 65536-byte buffer, and a split size of 10 * 1024 * 1024 = 10485760
     * bytes, that is 10 MiB.
     */
    public static final long WEBSEED_BUF = 65536;

    /**
     * Web-seed concurrency values: 4 here, and 2 for WEBSEED_URL_CONCURENT.
     */
    public static final long WEBSEED_CONCURENT = 4;

    public static final long WEBSEED_SPLIT = 10 * 1024 * 1024;

    public static final long WEBSEED_URL_CONCURENT = 2;

    public static final int PiecePartial = 3;

    public static final int PieceEmpty = 0;

    /**
     * Torrent status codes run 0 to 4 in declared order: Paused 0, Downloading 1, Seeding 2,
     * Checking 3, Queued 4; torrentStatus returns an int.
     */
    public static final int StatusSeeding = 2;

    public static final int StatusQueued = 4;

    public static final int StatusChecking = 3;

    public static final int StatusPaused = 0;

    public static final int StatusDownloading = 1;

    /**
     * Global settings come as native set/get pairs for the active count, bind address, queue
     * timeout, refresh port and sockets per torrent; their values live on the native side, not in
     * Java fields.
     */
    public static native void setActiveCount(long n);

    public static native long getActiveCount();

    public static native void setBindAddr(String v);

    public static native String getBindAddr();

    public static native void setQueueTimeout(long n);

    public static native long getQueueTimeout();

    public static native void setRefreshPort(long n);

    public static native long getRefreshPort();

    public static native void setSocketsPerTorrent(long n);

    public static native long getSocketsPerTorrent();

    /**
     * Adding a torrent from a magnet, a file path, a byte array or a URL each returns a long; the
     * per-torrent calls below take a long idx.
     */
    public static native long addMagnet(String magnet, String dir);

    public static native long addTorrent(String path);

    public static native long addTorrentFromBytes(String path, byte[] buf);

    public static native long addTorrentFromURL(String url, String targetPath);

    public static native void checkTorrent(long idx);

    public static native void close();

    public static native void closeMetaInfo();

    public static native long count();

    /**
     * createMetainfo and createMetainfoBuilder start from a path or a MetainfoBuilder, and
     * hashMetaInfo takes a piece number. The FromMetaInfo calls and closeMetaInfo take no handle,
     * so they work on state the native side keeps between calls.
     */
    public static native boolean create(String o);

    public static native long createMetainfo(String path);

    public static native long createMetainfoBuilder(MetainfoBuilder b);

    public static native byte[] createTorrentFile(String path);

    public static native byte[] createTorrentFileFromMetaInfo();

    public static native long createTorrentFromMetaInfo();

    public static native boolean downloadMetadata(long idx);

    public static native String error();

    public static native byte[] getTorrent(long idx);

    public static native boolean hashMetaInfo(long piece);

    public static native String listenAddr();

    public static native long loadTorrent(String path, byte[] buf);

    public static native boolean metaTorrent(long idx);

    public static native void pause();

    public static native boolean paused();

    public static native boolean pendingCompleted(long idx);

    public static native String port(long i);

    /**
     * The only static call here declared to throw; a native failure reaches Java as an exception.
     */
    public static native boolean portCheck() throws Exception;

    public static native long portCount();

    public static native void removeTorrent(long idx);

    public static native void resume();

    public static native byte[] saveTorrent(long idx);

    public static native void setDefaultAnnouncesList(String v);

    public static native void setDownloadRate(long n);

    public static native void setUploadRate(long n);

    public static native boolean startTorrent(long idx);

    public static native BytesInfo stats();

    public static native void stopTorrent(long idx);

    public static native boolean torrentActive(long idx);

    public static native long torrentBytesCompleted(long idx);

    public static native long torrentBytesLength(long idx);

    public static native void torrentFileDeleteUnselected(long idx);

    public static native boolean torrentFileRename(long idx, long i, String val);

    public static native File torrentFiles(long idx, long i);

    public static native void torrentFilesCheck(long idx, long i, boolean v);

    public static native void torrentFilesCheckAll(long idx, boolean v);

    public static native void torrentFilesCheckFilter(long idx, String ext, boolean v);

    /**
     * Per-torrent collections of files, peers, trackers, web seeds and pieces are each exposed as
     * a count call plus an accessor taking (idx, i).
     */
    public static native long torrentFilesCount(long idx);

    public static native String torrentHash(long idx);

    public static native InfoTorrent torrentInfo(long idx);

    public static native String torrentMagnet(long idx);

    public static native String torrentName(long idx);

    public static native Peer torrentPeers(long idx, long i);

    public static native long torrentPeersCount(long idx);

    public static native long torrentPendingBytesCompleted(long idx);

    public static native long torrentPendingBytesLength(long idx);

    public static native long torrentPieceLength(long idx);

    public static native int torrentPiecesCompact(long idx, long i);

    /**
     * Unlike the other counts, this one takes a size along with idx.
     */
    public static native long torrentPiecesCompactCount(long idx, long size);

    public static native long torrentPiecesCount(long idx);

    public static native boolean torrentRename(long idx, String name);

    public static native void torrentSetName(long idx, String name);

    public static native StatsTorrent torrentStats(long idx);

    public static native int torrentStatus(long idx);

    /**
     * Hands a FileStorageTorrent implementation across to the native side.
     */
    public static native void torrentStorageSet(FileStorageTorrent s);

    public static native void torrentTrackerAdd(long idx, String url);

    public static native void torrentTrackerRemove(long idx, String url);

    public static native Tracker torrentTrackers(long idx, long i);

    public static native long torrentTrackersCount(long idx);

    public static native WebSeedUrl torrentWebSeeds(long idx, long i);

    public static native long torrentWebSeedsCount(long idx);

    public static native boolean waitAll();

    /**
     * Lets a native object stand in as a FileStorageTorrent: each method is native and is routed
     * by refnum.
     */
    private static final class proxyFileStorageTorrent implements Seq.Proxy, FileStorageTorrent {
        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }

        proxyFileStorageTorrent(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void createZeroLengthFile(String path, String file) throws Exception;

        @Override public native long readFileAt(String path, String file, Buffer buf, long off) throws Exception;

        @Override public native void remove(String path, String file) throws Exception;

        @Override public native void rename(String path, String oldPath, String newPath) throws Exception;

        @Override public native long writeFileAt(String path, String file, byte[] buf, long off) throws Exception;

        private final int refnum;
    }

    /**
     * Same scheme for MetainfoBuilder: each accessor is a native call on the object named by
     * refnum.
     */
    private static final class proxyMetainfoBuilder implements Seq.Proxy, MetainfoBuilder {
        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
        }

        proxyMetainfoBuilder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native long filesCount() throws Exception;

        @Override public native long filesLength(long i);

        @Override public native String filesName(long i);

        @Override public native String name();

        @Override public native long readFileAt(String name, Buffer buf, long off) throws Exception;

        @Override public native String root();

        private final int refnum;
    }

}
