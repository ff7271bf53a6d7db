/*
 * Queues one closed segment as an Object[] of index, start time and file, then drains the
 * service's whole queue from the front, so a segment left behind by a failed upload goes before
 * this one.
 */
package dev.peldenex.snore;

import java.io.File;

/** 닫힌 세그먼트를 대기열 끝에 넣고 앞에서부터 올린다. 업로드 executor에서만 돈다. */
public class SegmentUploadTask implements Runnable {

    private final RecorderService service;
    private final int index;
    private final long startedAt;
    private final File file;

    public SegmentUploadTask(RecorderService service, int index, long startedAt, File file) {
        this.service = service;
        this.index = index;
        this.startedAt = startedAt;
        this.file = file;
    }

    @Override
    public void run() {
        service.pendingSegments.add(new Object[] {index, startedAt, file});
        service.drainPendingSegments();
    }
}
