/*
 * Proxy for a native buffer known by refnum, whose only data operations are length and write; code
 * handed a Buffer, such as a readFileAt implementation of FileStorageTorrent or MetainfoBuilder,
 * can fill it only by writing into it.
 */
package lorviren;

import go.Seq;

public final class Buffer implements Seq.Proxy {
    static {
        // Force initialization of the proxy package
        Lorviren.touch();
    }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Buffer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks the native side for a fresh object through __New, then registers the returned refnum
     * with Seq, as the package-private constructor does for an existing one.
     */
    public Buffer() {
        this.refnum = __New(); Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native long length();

    public native long write(byte[] p0, long off, long n) throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Buffer)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Buffer").append("{");
        return b.append("}").toString();
    }

    private final int refnum;
}
