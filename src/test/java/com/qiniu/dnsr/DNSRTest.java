package com.qiniu.dnsr;

import static org.junit.Assert.assertArrayEquals;

import com.qiniu.cdnr.Client;
import com.qiniu.cdnr.Config;
import com.qiniu.cdnr.Origin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DNSRTest {

    @Test
    public void configResolverAnswersWhenHttpDnsCannot() throws Exception {
        try (Origin origin = new Origin(true)) {
            byte[] data = Origin.bytes(300000);
            origin.files.put("/f.bin", data);
            Config config = new Config().setDnsResolver(new FixedResolver("127.0.0.1"));
            Client client = Client.create(RuntimeEnvironment.getApplication(), "id", "salt", config);
            String path = client.createTask("http://origin.invalid:" + origin.port() + "/f.bin", 0).start().waitDone();
            assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
            client.close();
        }
    }
}
