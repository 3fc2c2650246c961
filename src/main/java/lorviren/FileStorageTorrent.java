/*
 * Callback contract for storage: create, read, write, remove and rename files named by a path plus
 * a file name, with reads landing in a Buffer.
 */
package lorviren;

public interface FileStorageTorrent {
	void createZeroLengthFile(String path, String file) throws Exception;
	long readFileAt(String path, String file, Buffer buf, long off) throws Exception;
	void remove(String path, String file) throws Exception;
	void rename(String path, String oldPath, String newPath) throws Exception;
	long writeFileAt(String path, String file, byte[] buf, long off) throws Exception;
}
