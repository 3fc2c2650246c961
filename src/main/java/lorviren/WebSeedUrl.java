/*
 * Value-like proxy whose Url, Downloaded and Error fields live on the native side and are read and
 * written only through native accessors. equals, hashCode and toString are built from those three
 * values, so each call reflects the current native state.
 */
package lorviren;

import go.Seq;

public final class WebSeedUrl implements Seq.Proxy {
    static {
        // Force initialization of the proxy package
        Lorviren.touch();
    }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    WebSeedUrl(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public WebSeedUrl() {
        this.refnum = __New(); Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getUrl();
    public final native void setUrl(String v);

    public final native long getDownloaded();
    public final native void setDownloaded(long v);

    public final native String getError();
    public final native void setError(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof WebSeedUrl)) {
            return false;
        }
        // Compares field by field, treating two null strings as equal; refnums are not compared,
        // so distinct native objects with equal values count as equal.
        WebSeedUrl that = (WebSeedUrl)o;
        String thisUrl = this.getUrl();
        String thatUrl = that.getUrl();
        if (thisUrl == null) {
            if (thatUrl != null) {
                return false;
            }
        } else if (!thisUrl.equals(thatUrl)) {
            return false;
        }
        if (this.getDownloaded() != that.getDownloaded()) {
            return false;
        }
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null) {
                return false;
            }
        } else if (!thisError.equals(thatError)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashes the same three values that equals compares, so equal objects get equal hashes.
        return java.util.Arrays.hashCode(new Object[] {getUrl(), Long.valueOf(getDownloaded()), getError()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WebSeedUrl").append("{");
        b.append("Url:").append(getUrl()).append(",");
        b.append("Downloaded:").append(getDownloaded()).append(",");
        b.append("Error:").append(getError()).append(",");
        // Produces, for example, WebSeedUrl{Url:u,Downloaded:5,Error:null,} with a trailing comma;
        // a null string prints as null.
        return b.append("}").toString();
    }

    private final int refnum;
}
