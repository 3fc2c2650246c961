/*
 * Wraps an object held on the native side and known here only by the integer refnum, which is
 * registered with Seq. read fills a caller's byte array through a native call that may throw.
 * Loading the class first runs Lorviren's static setup.
 */
package lorviren;

import go.Seq;

public final class BodyReader implements Seq.Proxy {
    static {
        // Force initialization of the proxy package
        Lorviren.touch();
    }

    /**
     * Records one more reference to refnum with Seq before handing the number back, so the caller
     * gets a reference Seq is counting.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    BodyReader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public BodyReader() {
        this.refnum = __New(); Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native long read(byte[] p0) throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BodyReader)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BodyReader").append("{");
        return b.append("}").toString();
    }

    private final int refnum;
}
