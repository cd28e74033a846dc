/*
 * Checks the splash module's JavaScript methods: loading a Lottie animation from inline JSON or
 * from a URL into the splash dialog, hiding it, and scrolling a container so a child view or a dp
 * rectangle comes into sight. Loads are told apart by the composition's width, taken from the w
 * field of the JSON template, so two sources with different widths can be distinguished.
 * container() lays out a 500 px container whose four 500 px children make the content 2000 px
 * long, giving exact scroll offsets to compare.
 */
package org.devio.rn.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.sun.net.httpserver.HttpServer;

import io.jalbelio.gcooter.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenModuleTest {
    /**
     * The %d fills the composition width; the animation has no layers or assets.
     */
    static final String JSON =
        "{\"v\":\"5.5.7\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":%d,\"h\":100,\"nm\":\"s\",\"ddd\":0,\"assets\":[],\"layers\":[]}";

    private static LottieAnimationView lottie(Dialog splash) {
        return (LottieAnimationView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void waitForWidth(LottieAnimationView view, int width) throws InterruptedException {
        // Loading is asynchronous, so the main looper is idled every 20 ms for up to 200 rounds,
        // about four seconds, until the expected width appears.
        for (int i = 0; i < 200 && (view.getComposition() == null || view.getComposition().getBounds().width() != width); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getComposition());
        assertEquals(width, view.getComposition().getBounds().width());
    }

    @Test
    public void lottieSourcesLoadIntoTheSplashAndHideDismissesIt() throws Exception {
        JsHost host = JsHost.start();
        Dialog splash = ShadowDialog.getLatestDialog();
        host.call("SplashScreen", "setLottieJson", String.format(JSON, 120));
        waitForWidth(lottie(splash), 120);

        // Port 0 lets the system pick a free port, read back for the URL; the handler serves the
        // same template at width 240.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/splash.json", exchange -> {
            byte[] body = String.format(JSON, 240).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            host.call("SplashScreen", "setLottieURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/splash.json");
            waitForWidth(lottie(splash), 240);
        } finally {
            // stop(0) shuts the server without waiting, and runs even when the load check fails.
            server.stop(0);
        }

        // hide dismisses the dialog at once, with no looper idling needed.
        host.call("SplashScreen", "hide");
        assertFalse(splash.isShowing());
    }

    /** A container of 500 x 500 px at tag 1 holding a 2000 px column or row of four 500 px children, tags 10..13. */
    private static ViewGroup container(JsHost host, ViewGroup container, boolean vertical) {
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < 4; i++) {
            View child = new View(host.activity());
            child.setId(10 + i);
            content.addView(child, new LinearLayout.LayoutParams(500, 500));
        }
        container.setId(1);
        container.addView(content);
        // Measuring and laying out by hand gives the views real positions, which the scroll
        // offsets depend on.
        host.activity().setContentView(container, new ViewGroup.LayoutParams(500, 500));
        container.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 500, 500);
        return container;
    }

    @Test
    public void scrollToViewScrollsTheLeastDistanceVertically() {
        JsHost host = JsHost.start();
        ScrollView scroll = (ScrollView) container(host, new ScrollView(host.activity()), true);
        host.call("SplashScreen", "scrollToView", 1, 12, false);   // 1000..1500 below 0..500
        assertEquals(1000, scroll.getScrollY());
        host.call("SplashScreen", "scrollToView", 1, 12, false);   // already visible
        assertEquals(1000, scroll.getScrollY());
        host.call("SplashScreen", "scrollToView", 1, 10, false);   // 0..500 above
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void scrollToViewScrollsHorizontallyAndLeavesOtherContainersAlone() {
        JsHost host = JsHost.start();
        HorizontalScrollView scroll = (HorizontalScrollView) container(host, new HorizontalScrollView(host.activity()), false);
        host.call("SplashScreen", "scrollToView", 1, 13, false);
        // Child 13 sits at 1500..2000 px, so the least scroll that shows it is 1500.
        assertEquals(1500, scroll.getScrollX());

        // A FrameLayout does not scroll, so the call leaves its offset at 0.
        FrameLayout frame = (FrameLayout) container(host, new FrameLayout(host.activity()), true);
        host.call("SplashScreen", "scrollToView", 1, 13, false);
        assertEquals(0, frame.getScrollY());
    }

    /**
     * xhdpi sets density 2, so dp values double into pixels.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void scrollToRectScalesDpByDensity() {
        JsHost host = JsHost.start();
        ScrollView scroll = (ScrollView) container(host, new ScrollView(host.activity()), true);
        host.call("SplashScreen", "scrollToRect", 1, rect(0, 325.5, 10, 50), false);   // 651..751 px, past 500
        // Scrolling 751 - 500 = 251 brings the rect's bottom edge to the view's bottom.
        assertEquals(251, scroll.getScrollY());
        host.call("SplashScreen", "scrollToRect", 1, rect(0, 50, 10, 600), false);     // 100..1300 px, taller: top aligned
        // The 1200 px rect is taller than the 500 px view, so its top, 100, is aligned with the
        // view's top.
        assertEquals(100, scroll.getScrollY());

        HorizontalScrollView row = (HorizontalScrollView) container(host, new HorizontalScrollView(host.activity()), false);
        host.call("SplashScreen", "scrollToRect", 1, rect(400, 0, 10, 10), false);    // 800..820 px
        // 820 - 500 = 320 brings the rect's right edge into view.
        assertEquals(320, row.getScrollX());
    }

    /**
     * A rectangle as a map of x, y, width and height doubles, the form passed to scrollToRect.
     */
    private static Map<String, Object> rect(double x, double y, double width, double height) {
        Map<String, Object> rect = new HashMap<>();
        rect.put("x", x);
        rect.put("y", y);
        rect.put("width", width);
        rect.put("height", height);
        return rect;
    }
}
