/*
 * Reader handle for a native object known by refnum, made either from an existing refnum or
 * through __New. read copies data into the supplied array through a native call that may throw.
 */
package lorviren;

import go.Seq;

public final class MultipartReader implements Seq.Proxy {
    static {
        // Force initialization of the proxy package
        Lorviren.touch();
    }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a refnum that already exists instead of creating one; Seq tracks it in either case.
     */
    MultipartReader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public MultipartReader() {
        this.refnum = __New(); Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native long read(byte[] p0) throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MultipartReader)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MultipartReader").append("{");
        return b.append("}").toString();
    }

    private final int refnum;
}
