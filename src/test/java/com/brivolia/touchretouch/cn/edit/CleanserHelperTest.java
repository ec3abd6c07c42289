/*
 * Undoes a repair step while every background thread that the history could hand work to is held
 * busy, then releases them and waits until they are free again. Redo must then restore the very
 * same TouchRegion object and leave the redo list empty. The two calls to onAllBackgroundThreads
 * bracket the moment when work queued by addRepair and undo is allowed to run.
 */
package com.brivolia.touchretouch.cn.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/** The repair and cleanse history that the edit screen's undo and redo buttons walk. */
@RunWith(RobolectricTestRunner.class)
public class CleanserHelperTest {

    /** Runs the task on each of TaskRunner's 5 threads at once, so earlier tasks have ended. */
    private static void onAllBackgroundThreads(Runnable task) throws Exception {
        // Six parties: the five tasks and the calling thread. The caller returns only once all
        // five tasks have started, and the 15 s timeout throws if they cannot.
        CyclicBarrier all = new CyclicBarrier(6);
        for (int i = 0; i < 5; i++) {
            TaskRunner.runInBackground(() -> {
                try {
                    all.await();
                    task.run();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        // Task bodies run after the barrier trips, so on the first call the caller goes on while
        // all five threads stay blocked on busy.
        all.await(15, TimeUnit.SECONDS);
    }

    @Test
    public void aStepUndoneBeforeTheRedoListIsClearedCanStillBeRedone() throws Exception {
        CleanserHelper history = CleanserHelper.instance;
        // Listeners are cleared so history changes call back into no screen.
        history.historyListener = null;
        history.stateListener = null;
        CountDownLatch busy = new CountDownLatch(1);
        onAllBackgroundThreads(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        history.addRepair(0, 1, "before.png", "after.png");
        TouchRegion step = history.peekLastOperation();
        history.undo();
        // Releases the five blocked threads; the empty round that follows returns only once each
        // thread has picked up a new task, so whatever was queued behind them has finished.
        busy.countDown();
        onAllBackgroundThreads(() -> { });

        history.redo();
        assertSame(step, history.peekLastOperation());
        assertEquals(0, history.redoList.size());
    }
}
