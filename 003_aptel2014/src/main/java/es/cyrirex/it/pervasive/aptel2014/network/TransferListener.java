/*
 * Receives progress notifications for a transfer; the upload flag tells the direction.
 * Segment-level callbacks report segment counts, single segments and data buffers with progress
 * values, while onStart, onStop, onEnd and onFinish mark points in its run.
 */
package es.cyrirex.it.pervasive.aptel2014.network;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public interface TransferListener {

    void onStart();

    void onStop();

    void onStateChanged(boolean upload);

    void onFileList(ArrayList files);
    
    void onProgress(long l, long r, long progress);

    void onSegmentCount(boolean upload, int count);

    void onSegment(boolean upload, Segment c, int progress);

    void onData(boolean upload, int progresschunk, Segment c, ByteBuffer buff, int progress);

    void onEnd();
    
    void onSegments(boolean upload, List chunks, int count);

    void onFinish();
}
