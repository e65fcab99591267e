/*
 * Checks that FileTask's search for the next missing block wraps to the front of the bitmap when
 * the search starts above every missing block.
 */
package com.qiniu.cdnr;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileTaskTest {

    @After
    public void tearDown() {
        FileTask.DEBUG_NO_PUSH_TASK = false;
    }

    @Test
    public void wrapAroundScanReachesBlocksPastTheFirstWord() {
        // The static flag is set for this test only, and tearDown clears it so later tests in the
        // JVM see the default.
        FileTask.DEBUG_NO_PUSH_TASK = true;
        Client client = Client.create(RuntimeEnvironment.getApplication(), "id", "salt", null);
        String url = "http://127.0.0.1:1/seventy.bin";
        long fsize = 70L * Block.BLOCK_SIZE;
        long[] nab = {0, 0b11}; // only blocks 64 and 65 missing
        // The row gives 70 blocks with 68 done. The bitmap's second word has bits 0 and 1 set,
        // which are blocks 64 and 65.
        client.getCache().setContent(new DefaultHasher().hash(url), "e", fsize, 1, 68L * Block.BLOCK_SIZE, Block.encodeNAB(nab));
        Task task = client.createTask(url, 0);
        task.start();
        FileTask fileTask = task.fileTask;
        // Emptying the in-flight list and zeroing progress leaves the stored bitmap as the only
        // input to the search.
        fileTask.getDowningBlocks().clear();
        fileTask.setDowningProgress(0);

        // Starting at 66, above both missing blocks, the search must wrap round and pick 64 as the
        // first missing block.
        fileTask.getNextBlock(66);

        assertEquals(Collections.singletonList(64), fileTask.getDowningBlocks());
        client.close();
    }
}
