/*
 * Checks the page tracking the library does from activity lifecycle callbacks, and its crash hook.
 * Two activities are set up, stopped and restarted, with 1.1 s looper idles between the steps. The
 * test expects one app_launch, three page_enter events and one page_exit event, each reduced to
 * purl<burl. It then calls the default uncaught exception handler directly. It expects an
 * app_crash event, and expects the exception to be passed on to the handler installed before
 * start.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The SDK's own classes are instrumented here, so that the page interval runs on the fake clock. */
@Config(instrumentedPackages = "com.transsion.ga")
public class PageViewTest extends AthenaTestCase {
    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    @Test
    public void activitiesGivePageEventsAndACrashReachesThePreviousHandler() throws Exception {
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Installed before start, so that the handler the library sets up has this one to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        start();
        AthenaAnalytics.setPVTid(5678001);

        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        first.pause().stop();
        // With the SDK instrumented, each 1100 ms idle also moves the SDK's own page timing on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Restarting FirstActivity after SecondActivity has stopped is what gives the page_enter
        // whose burl is SecondActivity.
        first.restart().start();

        await(() -> received("page_enter").size() == 3 && received("page_exit").size() == 1);
        assertEquals("PageViewTest$FirstActivity", awaitEvent("app_launch").getString("purl"));
        // Compared as a sorted set, so arrival order does not matter. FirstActivity entered with
        // no previous page gives "FirstActivity<", and its re-entry after SecondActivity gives
        // "FirstActivity<SecondActivity".
        assertEquals("[PageViewTest$FirstActivity<, PageViewTest$FirstActivity<PageViewTest$SecondActivity, "
                + "PageViewTest$SecondActivity<]", pages("page_enter").toString());
        assertEquals("[PageViewTest$SecondActivity<]", pages("page_exit").toString());

        RuntimeException crash = new RuntimeException("crash");
        // Calls whatever handler is installed now, which is the library's, directly on the test
        // thread instead of throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The library's handler must pass on the very same exception object, not a wrapper.
        assertSame(crash, passedOn.get(0));
        awaitEvent("app_crash");
    }

    /** Each event's "purl<burl", sorted. */
    private static Set<String> pages(String name) throws Exception {
        // Because this is a set, duplicate events would count only once here; the size checks in
        // the await are what catch duplicates. getString throws when a key is absent, so every
        // event must carry burl, even if it is empty.
        Set<String> pages = new TreeSet<>();
        for (JSONObject event : received(name)) {
            pages.add(event.getString("purl") + "<" + event.getString("burl"));
        }
        return pages;
    }
}
