package com.qiniu.cdnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private Origin origin;
    private Client client;

    @Before
    public void setUp() throws Exception {
        origin = new Origin(true);
        client = Client.create(RuntimeEnvironment.getApplication(), "id", "salt", null);
    }

    @After
    public void tearDown() {
        client.close();
        origin.close();
    }

    @Test
    public void downloadsBlocksThroughTheSystemResolver() throws Exception {
        byte[] data = Origin.bytes(3 * Block.BLOCK_SIZE + 100);
        origin.files.put("/f.bin", data);
        Task task = client.createTask(origin.url("/f.bin"), 0);
        String path = task.start().waitDone();
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        assertTrue(task.done());
    }
}
