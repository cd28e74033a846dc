package com.cyraria.nbiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NBIotBleTest {
    @Test
    public void initSendsNoRequestWhileTheNativeKeyIsMissing() throws Exception {
        List<URI> requests = Collections.synchronizedList(new ArrayList<>());
        List<Throwable> died = Collections.synchronizedList(new ArrayList<>());
        ProxySelector proxies = ProxySelector.getDefault();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ProxySelector.setDefault(new ProxySelector() {
            // A request that got this far would go to a closed port on this machine, not to ApiClient's server.
            public List<Proxy> select(URI uri) { requests.add(uri); return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            NBIotBle.getInstance().init("secret", "L00001", false);
            for (int i = 0; i < 100 && died.isEmpty(); i++) Thread.sleep(50);
        } finally {
            ProxySelector.setDefault(proxies);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The request thread stops at EncryptionUtil's native library, before any connection.
        assertTrue(died.get(0) instanceof LinkageError);
        assertEquals(List.of(), requests);
    }
}
