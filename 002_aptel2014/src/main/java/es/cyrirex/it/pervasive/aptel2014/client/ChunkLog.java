package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.transfer.Chunk;
import es.cyrirex.it.pervasive.aptel2014.transfer.ChunkState;

public final class ChunkLog extends Chunk {

    public int     sequence = 0;
    public boolean sent     = false;
    public boolean received = false;
    public boolean failed   = false;
    public boolean acknowledged = false;


    public ChunkLog() {
        super(0L, 0L, ChunkState.AUX_DO_NOT_PROCESS);
    }


    public ChunkLog(final int sequence, final int start, final int end, final boolean sent, final boolean received, final boolean failed, final boolean acknowledged, final int extra) {
        super(start, end, ChunkState.AUX_DO_NOT_PROCESS);
        this.sequence = sequence;
        this.sent = sent;
        this.received = received;
        this.failed = false;
        this.acknowledged = false;
        this.failed = false;

    }


    @Override
    public final String toString() {
        String s= "";
        s += this.sent ? "SENT>> " : "";
        s += this.received ? "RCVD<< " : "";
        s += !this.sent && !this.received ? " " : "";
        s += String.format("%010d", this.getStart()) + " : ";
        s += String.format("%010d", this.getEnd()) + "  (";
        s += this.getLength() + ")  - ";
        if(this.getHash() == null && this.getPath() != null) {
            s += this.getHash();
        }
        s += this.getHash();
        s += this.failed ? " ERROR " : this.acknowledged ? " OK " : " Pending";
        return s;
    }
}
