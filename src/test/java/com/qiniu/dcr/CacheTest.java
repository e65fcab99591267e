/*
 * Checks Cache under Robolectric: how index rows are replaced, that progress updates apply only to
 * existing rows, how files are truncated when opened, and what open does without a Context.
 */
package com.qiniu.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexRowsAreReplacedAndOnlyExistingRowsTakeProgress() {
        Cache cache = Cache.open(RuntimeEnvironment.getApplication(), null, null);
        assertNull(cache.lookup("k"));
        // Progress for a key with no row returns false and creates no row, as the following lookup
        // confirms.
        assertFalse(cache.setProgress("k", 5, "n"));
        assertNull(cache.lookup("k"));
        assertTrue(cache.setContent("k", "e1", 100, 1, 10, "a"));
        // A second setContent for the same key replaces every field. setProgress then changes only
        // progress and the bitmap text, as the toString below shows.
        assertTrue(cache.setContent("k", "e2", 200, 2, 20, "b"));
        assertTrue(cache.setProgress("k", 30, "c"));
        Cache.Item item = cache.lookup("k");
        assertEquals("Item{key='k', etag='e2', fsize=200, udt=2, progress=30, nab='c'}", item.toString());
        cache.close();
    }

    @Test
    public void openFileTruncatesToTheSizeOrElseTheProgress() throws Exception {
        String dir = tmp.getRoot().getPath() + "/";
        // With a directory given, each file lives directly under it and is named by its key.
        Cache cache = Cache.open(RuntimeEnvironment.getApplication(), dir, null);
        CacheFile file = cache.openFile("k", 0, 100);
        file.writeAt(new byte[100], 0, 100);
        file.close();
        // Opened with size 40, the 100-byte file is cut to 40 bytes; the progress of 10 plays no
        // part while a size is known.
        cache.openFile("k", 10, 40).close();
        assertEquals(40, new File(dir + "k").length());
        // A size of -1 means unknown, so the progress of 20 sets the length instead.
        cache.openFile("k", 20, -1).close();
        assertEquals(20, new File(dir + "k").length());
        cache.close();
    }

    @Test
    public void openWithoutContextGivesNull() {
        // Without a Context, open returns null rather than throwing.
        assertNull(Cache.open(null, null, null));
    }
}
