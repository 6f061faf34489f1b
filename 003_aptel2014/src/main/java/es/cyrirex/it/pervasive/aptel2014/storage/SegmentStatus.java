/*
 * Segment lifecycle: FileTransfer moves a segment from ALLOCATED through ONWRITING to COMPLETED.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

public enum SegmentStatus {
    ALLOCATED,
    ONWRITING,
    COMPLETED,
    AUX_DO_NOT_PROCESS
}
