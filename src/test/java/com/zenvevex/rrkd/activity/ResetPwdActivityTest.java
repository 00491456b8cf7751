/*
 * Drives ResetPwdActivity end to end under Robolectric against a MockWebServer that answers each
 * request path from a map, so tests can swap replies before a click. The rrkd.server property
 * points OkHttpUtils at the mock server, and the test subscribes itself to EventBus to catch
 * MyMessageEvent posts. Replies are delivered through the main Looper, so every wait idles that
 * Looper while polling a condition. Tests read recorded requests in order, and the image-code
 * fetch made on opening always comes first.
 */
package com.zenvevex.rrkd.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.os.Looper;
import android.widget.*;

import com.zenvevex.rrkd.R;
import com.zenvevex.rrkd.fragment.PhoneCodeLoginFragment;
import com.zenvevex.rrkd.http.Models.MyMessageEvent;
import com.zenvevex.rrkd.manager.UserDataManage;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPwdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by request path; a concurrent map because the dispatcher reads it on the server's
     * threads while the tests write it.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    private ResetPwdActivity activity;
    /**
     * Last event received; it is kept across the rounds of one test, so later rounds overwrite it.
     */
    private MyMessageEvent event;

    @Subscribe
    public void onEvent(MyMessageEvent event) {
        this.event = event;
    }

    @Before
    public void setUp() throws Exception {
        replies.put("/index/imgcode", image("t1"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return replies.get(request.getPath());
            }
        });
        server.start();
        System.setProperty("rrkd.server", "http://127.0.0.1:" + server.getPort());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    private static MockResponse image(String token) {
        return new MockResponse().addHeader("KXBTIMG", token).setBody(token);
    }

    private void reply(String path, String json) {
        replies.put(path, new MockResponse().setBody(json));
    }

    /**
     * A null webParam still puts the extra, but getStringExtra then yields null, so the activity
     * takes its no-argument branch. Opening waits until the first code image is displayed.
     */
    private void open(String webParam) {
        Intent intent = new Intent(app, ResetPwdActivity.class).putExtra("param1", webParam);
        activity = Robolectric.buildActivity(ResetPwdActivity.class, intent).setup().get();
        await(() -> ((ImageView) activity.findViewById(R.id.im_code)).getDrawable() instanceof BitmapDrawable);
    }

    // Idles the main Looper until done, 5 s at most.
    private void await(BooleanSupplier done) {
        // 250 rounds with a 20 ms pause each; every round runs the main-thread tasks that
        // OkHttpUtils has posted so far.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The exact texts set here reappear in the form bodies that the tests assert.
     */
    private void fill() {
        text(R.id.phone_num_text).setText("13800000000");
        text(R.id.img_code_text).setText("1234");
        text(R.id.phone_code_text).setText("567890");
        text(R.id.new_pwd_text).setText("secret");
    }

    @Test
    public void openingShowsImageCodeAndEmptyEditablePhone() {
        open(null);
        // The header from the reply to the opening fetch ends up in the shared field.
        assertEquals("t1", PhoneCodeLoginFragment.KXBTIMG);
        assertEquals("", text(R.id.phone_num_text).getText().toString());
        assertTrue(text(R.id.phone_num_text).isEnabled());
    }

    @Test
    public void openingFromWebShowsStoredPhoneDisabled() {
        // Saved before opening so that the web-opened screen can show it.
        app.getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putString("phone", "13900000000").commit();
        open("web");
        assertEquals("13900000000", text(R.id.phone_num_text).getText().toString());
        assertFalse(text(R.id.phone_num_text).isEnabled());
    }

    @Test
    public void tappingImageCodeFetchesNewOne() {
        open(null);
        // Swapped after opening, so only a fresh fetch can change the token to t2.
        replies.put("/index/imgcode", image("t2"));
        click(R.id.im_code);
        await(() -> "t2".equals(PhoneCodeLoginFragment.KXBTIMG));
    }

    @Test
    public void sendingSmsCodeStartsCountdownAndLoadsNewImage() throws Exception {
        open(null);
        reply("/index/sendsms", "{\"status\":\"0\"}");
        replies.put("/index/imgcode", image("t2"));
        fill();
        click(R.id.refresh_code);
        awaitToast("验证码发送成功！");
        // Discards the image-code request made on opening; the next request is the SMS request.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        // The token from the opening image is echoed back as a header.
        assertEquals("t1", request.getHeader("KXBTIMG"));
        assertEquals("mobile=13800000000&imgCode=1234", request.getBody().readUtf8());
        // The countdown is expected to start at 59 on the send button.
        assertEquals("59", text(R.id.refresh_code).getText().toString());
        await(() -> "t2".equals(PhoneCodeLoginFragment.KXBTIMG));
    }

    @Test
    public void refusedSmsCodeShowsServerMessageWithoutCountdown() {
        open(null);
        reply("/index/sendsms", "{\"status\":\"1\",\"msg\":\"图片验证码错误\"}");
        fill();
        click(R.id.refresh_code);
        awaitToast("图片验证码错误");
        assertEquals("获取验证码", text(R.id.refresh_code).getText().toString());
    }

    @Test
    public void resettingStoresVidAndUploadsLocation() throws Exception {
        // Permission and a cached GPS fix are set up so that the location upload after a
        // successful reset is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        open(null);
        reply("/index/resetPwd", "{\"status\":\"0\",\"data\":{\"vid\":\"v1\"}}");
        reply("/index/uploadLocation", "{\"status\":\"0\"}");
        fill();
        click(R.id.reset_pwd_btn);
        awaitToast("重置成功！");
        // Requests arrive in this order: opening image fetch, reset, then location upload.
        server.takeRequest();
        assertEquals("mobile=13800000000&smsCode=567890&newPwd=secret", server.takeRequest().getBody().readUtf8());
        assertEquals("v1", UserDataManage.getVidKey());
        assertEquals("vid=v1&lat=31.5&lng=121.25", server.takeRequest().getBody().readUtf8());
        // Without the web extra, a successful reset keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resettingFromWebReportsTheOutcomeAndCloses() {
        // Round one: a successful reset from the web posts code 0, closes the screen and asks for
        // location permission.
        open("web");
        reply("/index/resetPwd", "{\"status\":\"0\",\"data\":{\"vid\":\"v1\"}}");
        fill();
        click(R.id.reset_pwd_btn);
        await(() -> event != null);
        assertEquals("web2app", event.getType());
        assertEquals(0, event.getCode());
        assertTrue(activity.isFinishing());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Round two: a refusal gives code -1, shows the server message and still closes the
        // screen.
        open("web");
        reply("/index/resetPwd", "{\"status\":\"1\",\"msg\":\"短信验证码错误\"}");
        fill();
        click(R.id.reset_pwd_btn);
        awaitToast("短信验证码错误");
        assertEquals(-1, event.getCode());
        assertTrue(activity.isFinishing());

        open("web"); // the error comes after the screen is gone
        replies.put("/index/resetPwd", new MockResponse().setResponseCode(500));
        fill();
        click(R.id.reset_pwd_btn);
        // Removing the fragment right after the click makes the 500 reply arrive when there is no
        // screen; the expected event text ends with OkHttpUtils' "HTTP 500" message.
        activity.getFragmentManager().beginTransaction().remove(activity.getFragmentManager().getFragments().get(0)).commitNow();
        await(() -> "重置失败,HTTP 500".equals(event.getString()));
    }

    @Test
    public void exitCloses() {
        open(null);
        // Opened without the web extra, exit closes the screen without posting any event.
        click(R.id.exit);
        assertTrue(activity.isFinishing());
        assertNull(event);

        // Opened from the web, exit also reports a cancellation with code -1.
        open("web");
        click(R.id.exit);
        assertEquals(-1, event.getCode());
        assertEquals("用户取消操作", event.getString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void elevenDigitsMoveFocusToImageCode() {
        open(null);
        text(R.id.phone_num_text).requestFocus();
        // Eleven characters, the length of the sample phone numbers, are expected to move focus on
        // to the next field.
        text(R.id.phone_num_text).setText("13800000000");
        assertTrue(text(R.id.img_code_text).hasFocus());
    }
}
