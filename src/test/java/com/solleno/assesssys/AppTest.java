/*
 * Robolectric tests that drive the whole app through a Device that records every write and
 * delivers incoming commands on a thread of its own, as a port reader would. Each test starts
 * MainActivity, builds PortService from the intent it started, and puts the Device in before any
 * data flows; afterwards the default EventBus is dropped. Helpers open AssessActivity through the
 * port, poll for later finishes, draw one-segment strokes, and measure what a view shows as the
 * box around its non-white pixels.
 */
package com.solleno.assesssys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.view.*;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.like.LikeButton;
import com.solleno.assesssys.bean.EventBean;
import com.solleno.assesssys.views.LinePathView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The counter's end of the port */
    static class Device extends SerialPortManager {
        /**
         * One string per sendBytes call, in order, so tests compare the exact sequence of writes.
         */
        final List<String> written = new ArrayList<>();
        OnSerialPortDataListener listener;
        boolean closed;

        @Override
        public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener l) {
            listener = l;
            return this;
        }

        @Override
        public boolean sendBytes(byte[] bytes) {
            return written.add(new String(bytes));
        }

        @Override
        public void closeSerialPort() {
            closed = true;
        }

        void arrive(String data) throws InterruptedException {
            // The listener runs off the main thread, as the port reader would. join lets it return
            // first, and idling the main looper then runs whatever it posted there, so its effects
            // are visible when arrive returns.
            Thread reader = new Thread(() -> listener.onDataReceived(data.getBytes()));
            reader.start();
            reader.join();
            ShadowLooper.idleMainLooper();
        }
    }

    private final Device device = new Device();
    private MainActivity main;
    private ServiceController<PortService> service;

    @Before
    public void start() {
        main = Robolectric.setupActivity(MainActivity.class);
        // peek leaves the start intent queued, so startOpensThePort can still take it.
        service = Robolectric.buildService(PortService.class, shadowOf(main).peekNextStartedService()).create();
        service.get().mSerialPortManager = device;
        // arrive needs device.listener, which is only set through setOnSerialPortDataListener on
        // this Device.
        service.get().serialPortListener(service.get());
    }

    /** a new EventBus, free of this test's pages */
    @After
    public void stop() throws ReflectiveOperationException {
        // Pages are never destroyed in these tests, so their subscriptions would stay on the old
        // bus. With the field null, EventBus.getDefault builds a new bus for the next test.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    private AssessActivity openAssess() throws InterruptedException {
        // requireNonNull fails here if "110" did not make the service start an activity.
        device.arrive("110");
        return Robolectric.buildActivity(AssessActivity.class, Objects.requireNonNull(shadowOf(service.get()).getNextStartedActivity())).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 sleeps of 25 ms, about 5 s of real time, idling the main looper after each;
        // the assertion fails if done is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void stroke(View pad, float x0, float y0, float x1, float y1) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static Bitmap shown(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** [left, top, right, bottom] of what is not white, or null */
    private static List<Integer> drawn(Bitmap bitmap) {
        int left = Integer.MAX_VALUE, top = left, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    // y only grows, so the last row with ink is the bottom.
                    bottom = y;
                }
            }
        }
        return right < 0 ? null : List.of(left, top, right, bottom);
    }

    @Test
    public void startOpensThePort() {
        assertEquals(PortService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // The log comes from the create call in start, since startService alone does not create a
        // service under Robolectric.
        assertTrue(ShadowLog.getLogsForTag("zzkong").stream().anyMatch(log -> log.msg.startsWith("Service打开")));
    }

    @Test
    public void commands() throws InterruptedException {
        device.arrive("111");
        device.arrive("120");
        device.arrive("1110");
        // Only "111" gets an answer; "120" and "1110" write nothing and open no page.
        assertEquals(List.of("112"), device.written);
        assertNull(shadowOf(service.get()).getNextStartedActivity());

        AssessActivity assess = openAssess();
        assertEquals(List.of("112", "114"), device.written);
        device.arrive("150");
        // "150" finishes the assessment page and the home page with it.
        assertTrue(assess.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitAppClosesHomeOnly() throws InterruptedException {
        EventBus.getDefault().post(new EventBean.ExitApp("exit"));
        assertTrue(main.isFinishing());
        // The service still answers after the home page is gone.
        device.arrive("111");
        assertEquals(List.of("112"), device.written);
    }

    @Test
    public void destroyedServiceClosesThePort() {
        service.destroy();
        // After destroy, a SendData event reaches no port, and the port is closed.
        EventBus.getDefault().post(new EventBean.SendData("124"));
        assertTrue(device.closed && device.written.isEmpty());
    }

    @Test
    public void drawAndClear() throws InterruptedException {
        AssessActivity assess = openAssess();
        View pad = assess.findViewById(R.id.linePathView);
        View submit = assess.findViewById(R.id.submitBtn);
        // Drawables from one resource share a ConstantState, so comparing those tells which
        // resource a background came from.
        Object grey = assess.getDrawable(R.drawable.hui_btn).getConstantState();
        assertSame(grey, submit.getBackground().getConstantState());
        stroke(pad, 40, 40, 100, 40);
        // Red 4 px below the line but white 6 px below fixes the pen colour and bounds the
        // stroke's half width.
        assertEquals(List.of(Color.RED, Color.WHITE), List.of(shown(pad).getPixel(70, 44), shown(pad).getPixel(70, 46)));
        assertSame(assess.getDrawable(R.drawable.btn_select).getConstantState(), submit.getBackground().getConstantState());

        assess.findViewById(R.id.cleanBtn).performClick();
        assertNull(drawn(shown(pad)));
        assertSame(grey, submit.getBackground().getConstantState());
        stroke(pad, 40, 40, 100, 40);
        assertEquals(Color.RED, shown(pad).getPixel(70, 44));
    }

    @Test
    public void submitNothingDrawn() throws InterruptedException {
        AssessActivity assess = openAssess();
        assess.findViewById(R.id.submitBtn).performClick();
        assertEquals("您没有签名~", ShadowToast.getTextOfLatestToast());
        // A refused submit saves no file and sends nothing after the "114" from opening.
        assertEquals(0, assess.getFilesDir().list().length);
        assertEquals(List.of("114"), device.written);
    }

    @Test
    public void submitSignature() throws InterruptedException {
        AssessActivity assess = openAssess();
        LinePathView pad = assess.findViewById(R.id.linePathView);
        stroke(pad, 2, 2, 150, 2); // the crop's margin stops at the pad's edge
        stroke(pad, 100, 30, 100, 120);
        List<Integer> box = drawn(shown(pad));
        assess.findViewById(R.id.submitBtn).performClick();
        assertEquals("签名保存成功~", ShadowToast.getTextOfLatestToast());

        File png = assess.getFilesDir().listFiles()[0];
        assertTrue(png.getName().matches("1\\d{12}\\.png"));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        // With left and top at 0, clearBlank's width is right + blank + 1, so right + 6 matches a
        // blank of 5; the same holds for the height.
        assertEquals(List.of(0, 0, box.get(2) + 6, box.get(3) + 6), List.of(box.get(0), box.get(1), saved.getWidth(), saved.getHeight()));
        // The crop starts at the origin, so the ink keeps its coordinates in the saved file.
        assertEquals(box, drawn(saved));
        Bitmap sent = assess.base64ToBitmap(device.written.get(1));
        // Each side is a fifth of the saved one, rounded: 156 gives 31.
        assertEquals(List.of(Math.round(saved.getWidth() / 5f), Math.round(saved.getHeight() / 5f)), List.of(sent.getWidth(), sent.getHeight()));
        assertNull(drawn(shown(pad)));
        // The pad is cleared at once, while the page only finishes later.
        assertFalse(pad.getTouched() || assess.isFinishing());

        waitFor(assess::isFinishing);
        assertTrue(main.isFinishing());
    }

    @Test
    public void score() throws InterruptedException {
        main.findViewById(R.id.scoreBtn).performClick();
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        score.findViewById(R.id.firstBtn).performClick();
        score.findViewById(R.id.thirdBtn).performClick();
        LikeButton one = score.findViewById(R.id.buttonOne), two = score.findViewById(R.id.buttonTwo);
        // Pressing thirdBtn after firstBtn leaves only buttonThree liked.
        assertEquals(List.of(false, false, true), List.of(one.isLiked(), two.isLiked(), ((LikeButton) score.findViewById(R.id.buttonThree)).isLiked()));
        score.findViewById(R.id.secondBtn).performClick();
        assertEquals(List.of("124", "1", "5", "3"), device.written);

        waitFor(score::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(score).getNextStartedActivity().getComponent().getClassName());
    }
}
