package ru.norlavia.android.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.component.AppComponentImpl;
import events.EventTracker;
import net.HeadersRequestExecutor;
import ru.norlavia.android.app.AppTestBase;

public class SharedHelpersTest extends AppTestBase {

    @Test
    public void userAgentHeaderDropsCharactersHttpForbids() throws Exception {
        String old = System.getProperty("http.agent");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux;\r\n U; Андроид\u0000 14)");
        try {
            AppComponentImpl component = (AppComponentImpl) app().getComponent();
            String agent = ((HeadersRequestExecutor) component.requestExecutor).defaultHeaders.get("User-Agent");
            assertTrue(agent, agent.startsWith("Dalvik/2.1.0 (Linux; U;  14) " + context.getPackageName() + "/"));
        } finally {
            if (old == null) System.clearProperty("http.agent"); else System.setProperty("http.agent", old);
        }
    }

    @Test
    public void bulletinSidOnlyFromBulletinPaths() {
        assertEquals("123", DeepLinks.parseBulletinSid("/bulletin/123"));
        assertEquals("123", DeepLinks.parseBulletinSid("/bulletin/123/"));
        assertNull(DeepLinks.parseBulletinSid("/bulletin/123/edit"));
        assertNull(DeepLinks.parseBulletinSid("/bulletin/service-configure"));
        assertNull(DeepLinks.parseBulletinSid("/personal/messaging"));
        assertNull(DeepLinks.parseBulletinSid(null));
    }

    @Test
    public void errorEventsAtMostOnePerInterval() {
        AtomicInteger events = new AtomicInteger();
        EventTracker tracker = (EventTracker) Proxy.newProxyInstance(EventTracker.class.getClassLoader(),
                new Class[]{EventTracker.class}, (proxy, method, args) -> {
                    if (method.getName().equals("trackEvent")) events.incrementAndGet();
                    return null;
                });
        SysUtils.EventLogSink sink = new SysUtils.EventLogSink(tracker, 10000);
        sink.error("A", "first", null);
        sink.error("A", "loop", new IllegalStateException());
        sink.warn("A", "warning", null);
        assertEquals(1, events.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        sink.error("A", "later", null);
        assertEquals(2, events.get());
    }

    @Test
    public void lastLocationIsNewestNotOlderThanMinTime() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, now - 5000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, now - 1000));
        assertEquals(LocationManager.NETWORK_PROVIDER, LocationUtils.getLastKnownLocation(context, now - 60000).getProvider());
        assertNull(LocationUtils.getLastKnownLocation(context, now));
    }

    static Location at(String provider, long time) {
        Location location = new Location(provider);
        location.setTime(time);
        return location;
    }
}
