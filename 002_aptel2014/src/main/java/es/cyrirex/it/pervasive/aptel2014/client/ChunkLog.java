/*
 * Client-side log entry for one chunk transfer: a Segment span fixed at status AUX_DO_NOT_PROCESS,
 * plus flags recording whether the chunk was sent, received, failed or succeeded, which toString
 * turns into one display line.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

public final class ChunkLog extends Segment {

    public int     id = 0;
    public boolean writeRequested = false;
    public boolean readRequested = false;
    public boolean failed   = false;
    public boolean successful = false;


    public ChunkLog() {
        super(0L, 0L, SegmentStatus.AUX_DO_NOT_PROCESS);
    }


    public ChunkLog(final int id, final int start, final int end, final boolean writeRequested, final boolean readRequested, final boolean failed, final boolean successful, final int fileId) {
        super(start, end, SegmentStatus.AUX_DO_NOT_PROCESS);
        this.id = id;
        this.writeRequested = writeRequested;
        this.readRequested = readRequested;
        this.failed = failed;
        this.successful = successful;

    }


    @Override
    public final String toString() {
        // Builds e.g. SENT>> 0000000000 : 0000000099  (length)  - hash OK; with neither direction
        // flag a single space replaces the prefix, and failed is checked before successful, so a
        // chunk with both flags shows ERROR.
        String s= "";
        s += this.writeRequested ? "SENT>> " : "";
        s += this.readRequested ? "RCVD<< " : "";
        s += !this.writeRequested && !this.readRequested ? " " : "";
        s += String.format("%010d", this.getStart()) + " : ";
        s += String.format("%010d", this.getEnd()) + "  (";
        s += this.getLength() + ")  - ";
        if(this.getContentHash() == null && this.getFilePath() != null) {
            s += this.getFilePath();
        }
        s += this.getContentHash();
        s += this.failed ? " ERROR " : this.successful ? " OK " : " Pending";
        return s;
    }
}
