/*
 * Waits for an executor to terminate and then counts a latch down, so whoever awaits the latch is
 * released.
 */
package dev.peldenex.snore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** executor가 끝나기를 기다린 뒤(0초는 제한 없음) latch를 내린다. 인터럽트돼도 내린다. */
public class ExecutorDrainTask implements Runnable {

    private final ExecutorService executor;
    private final int timeoutSec;
    private final CountDownLatch latch;

    public ExecutorDrainTask(ExecutorService executor, int timeoutSec, CountDownLatch latch) {
        this.executor = executor;
        this.timeoutSec = timeoutSec;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // awaitTermination returns when the shut-down executor has finished or when the
            // timeout passes. Either way the finally block counts down, so a timeout still opens
            // the latch.
            executor.awaitTermination(timeoutSec > 0 ? timeoutSec : Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            latch.countDown();
        }
    }
}
