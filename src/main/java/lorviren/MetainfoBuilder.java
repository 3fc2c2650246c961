/*
 * Supplies a name, a root, per-index file names and lengths, and file contents read into a Buffer,
 * for Lorviren.createMetainfoBuilder.
 */
package lorviren;

public interface MetainfoBuilder {
	long filesCount() throws Exception;
	long filesLength(long i);
	String filesName(long i);
	String name();
	long readFileAt(String name, Buffer buf, long off) throws Exception;
	String root();
}
