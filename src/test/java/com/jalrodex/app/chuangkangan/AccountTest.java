/*
 * Robolectric tests that walk the account screens as a user would, from the main screen's sign_in
 * through sign-in and sign-up, after Host.server() runs in @Before. Sign-up codes are read back
 * from the toast of the server's reply. Each registration uses a fresh number from newPhone, so
 * tests never reuse one. Other tests check the HTTPS path with Host.trustServer(false), and check
 * that the XHttpUtils helpers hand on only code 200 replies and stay silent offline.
 */
package com.jalrodex.app.chuangkangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrodex.app.chuangkangan.utils.Constant;
import com.jalrodex.app.chuangkangan.utils.XHttpUrlUtils;
import com.jalrodex.app.chuangkangan.utils.XHttpUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.Callback;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A counter shared by every test in the class; each call to newPhone advances it.
     */
    private static int phones = 0;

    @Before
    public void server() throws Exception {
        Host.server();
    }

    /** A phone number that no earlier test registered. */
    private static String newPhone() {
        // The first call gives 13912340001: seven fixed digits plus a four-digit count, eleven
        // digits in all, which Tools.phoneNumberIsLegal accepts.
        return "1391234" + String.format("%04d", ++phones);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Checks that the activity started by the previous click has the expected type, then
        // builds it from that same intent so its extras carry over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Sign-in from the main screen's sign_in, as the program opens it. */
    private static SignInActivity signIn(Main3Activity main) {
        Host.click(main.findViewById(R.id.sign_in));
        return next(main, SignInActivity.class);
    }

    private static SignUpActivity signUp(SignInActivity signIn) {
        Host.click(signIn.findViewById(R.id.sign_up_tv));
        return next(signIn, SignUpActivity.class);
    }

    /** Asks for a code and returns it from the toast of the server's msg. */
    private static String code(SignUpActivity signUp, String phone) throws Exception {
        // Reset first so that the wait below sees only this request's toast.
        ShadowToast.reset();
        type(signUp, R.id.phone, phone);
        Host.click(signUp.findViewById(R.id.code_bt));
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Every non-digit is removed, so the message must hold no digits other than the code.
        return ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");
    }

    private static void fill(SignUpActivity signUp, String phone, String password, String confirm, String code) {
        type(signUp, R.id.phone, phone);
        type(signUp, R.id.password, password);
        type(signUp, R.id.confirm_password, confirm);
        type(signUp, R.id.phone_code, code);
        type(signUp, R.id.name, "tester");
    }

    @Test
    public void signUpCodeStartsCountdownAndRightCodeRegisters() throws Exception {
        SignUpActivity signUp = signUp(signIn(Host.main()));
        String phone = newPhone();
        String code = code(signUp, phone);
        assertEquals(6, code.length());
        // One second into the countdown, the button reads 59s and is not clickable.
        shadowOf(signUp.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView button = signUp.findViewById(R.id.code_bt);
        assertEquals("重新发送(59s)", button.getText().toString());
        assertFalse(button.isClickable());

        // Picks a code that surely differs from the real one: 111111 when the server sent 000000,
        // and 000000 otherwise.
        fill(signUp, phone, "abc123", "abc123", code.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        Host.click(signUp.findViewById(R.id.sign_up_bt));
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code toasts and keeps the screen open. The same form with the real code then
        // registers and finishes the screen.
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.phone_code, code);
        Host.click(signUp.findViewById(R.id.sign_up_bt));
        Host.waitFor(signUp::isFinishing);
    }

    @Test
    public void signUpChecksItsInputBeforeAnyRequest() {
        SignUpActivity signUp = signUp(signIn(Host.main()));
        // Each row holds phone, password, confirmation and the expected toast. Rows with no
        // password press the code button, and the rest press sign-up.
        String[][] cases = {
                {"", "", "", "手机号不能为空"},
                {"12345678901", "", "", "手机号格式不正确"},
                {"", "abc123", "abc123", "手机号密码验证码或昵称不能为空"},
                {"12345678901", "abc123", "abc123", "手机号格式不正确"},
                {"13912345678", "abc123", "abc124", "密码不一致"},
                {"13912345678", "123456", "123456", "密码需6-20位，建议使用字母和数字符号组成"},
                {"13912345678", "abc12", "abc12", "密码需6-20位，建议使用字母和数字符号组成"},
        };
        for (String[] c : cases) {
            fill(signUp, c[0], c[1], c[2], "123456");
            Host.click(signUp.findViewById(c[1].isEmpty() ? R.id.code_bt : R.id.sign_up_bt));
            // The toast is read without waiting, so every message must come from a check made
            // before any request.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The code button never started its countdown, so none of the cases got a code from the
        // server.
        assertEquals("获取验证码", ((TextView) signUp.findViewById(R.id.code_bt)).getText().toString());
    }

    @Test
    public void signInFromTheMainScreenThenSignOut() throws Exception {
        Main3Activity main = Host.main();
        SignInActivity signIn = signIn(main);
        String phone = newPhone();
        SignUpActivity signUp = signUp(signIn);
        fill(signUp, phone, "abc123", "abc123", code(signUp, phone));
        Host.click(signUp.findViewById(R.id.sign_up_bt));
        Host.waitFor(signUp::isFinishing);

        // The sign-in fields are still empty here, which gives the local empty-field toast without
        // a request.
        Host.click(signIn.findViewById(R.id.sign_in_bt));
        assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.phone, phone);
        type(signIn, R.id.password, "abc124");
        ShadowToast.reset();
        Host.click(signIn.findViewById(R.id.sign_in_bt));
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses a wrong password, and its msg is what gets toasted.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.password, "abc123");
        Host.click(signIn.findViewById(R.id.sign_in_bt));
        Host.waitFor(signIn::isFinishing);
        // Success returns RESULT_OK and leaves phone and password in the "sign" preferences.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        SharedPreferences sign = main.getSharedPreferences("sign", Context.MODE_PRIVATE);
        assertEquals(phone, sign.getString("phone", null));
        assertEquals("abc123", sign.getString("password", null));
        // Delivers that result to main by hand; main then shows the logout icon.
        shadowOf(main).receiveResult(new Intent(main, SignInActivity.class), Activity.RESULT_OK, null);
        assertEquals(R.mipmap.logout, Host.image(main.findViewById(R.id.sign_in)));

        // Clicking sign_in while signed in shows a dialog whose negative button signs out. Both
        // preferences become empty strings, the register icon returns, and a SignInActivity is
        // started from main.
        Host.click(main.findViewById(R.id.sign_in));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("", sign.getString("phone", null));
        assertEquals("", sign.getString("password", null));
        assertEquals(R.mipmap.register, Host.image(main.findViewById(R.id.sign_in)));
        next(main, SignInActivity.class);
    }

    private static HashMap<String, Object> phone(String phone) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("phoneNum", phone);
        return map;
    }

    private static boolean logged(String tag, String start) {
        // True once any log line under the tag starts with the given text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void accountRequestsRefuseAServerThatIsNotTrusted() throws Exception {
        SignInActivity signIn = signIn(Host.main());
        SignUpActivity signUp = signUp(signIn);
        // The finally block restores the normal server, so later tests are unaffected even if a
        // wait fails.
        Host.trustServer(false);
        try {
            type(signUp, R.id.phone, newPhone());
            Host.click(signUp.findViewById(R.id.code_bt));
            // Each screen's request must fail in the TLS handshake, which shows only through its
            // log line.
            Host.waitFor(() -> logged("SignUpActivity", "request3:javax.net.ssl.SSLHandshakeException"));
            type(signIn, R.id.phone, newPhone());
            type(signIn, R.id.password, "abc123");
            Host.click(signIn.findViewById(R.id.sign_in_bt));
            Host.waitFor(() -> logged("SignInActivity", "request:javax.net.ssl.SSLHandshakeException"));
            Recorder code = new Recorder();
            XHttpUrlUtils.phoneCode(signIn, "test", phone(newPhone()), false, code);
            Host.waitFor(() -> code.finished);
            // The helper finishes without handing on any reply.
            assertTrue(code.success.isEmpty());
        } finally {
            Host.trustServer(true);
        }
        // A failed code request leaves the button without a countdown.
        assertEquals("获取验证码", ((TextView) signUp.findViewById(R.id.code_bt)).getText().toString());
    }

    /** Records what XHttpUtils hands on. */
    private static class Recorder implements Callback.CommonCallback<String> {
        final List<String> success = new ArrayList<>();
        /**
         * Set by onFinished; the tests poll it to know a request has completed.
         */
        boolean finished;

        public void onSuccess(String result) {
            success.add(result);
        }

        public void onError(Throwable ex, boolean isOnCallback) {
        }

        public void onCancelled(CancelledException cex) {
        }

        public void onFinished() {
            finished = true;
        }
    }

    @Test
    public void httpHelpersHandOnOnlyCode200Replies() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder ok = new Recorder();
        XHttpUrlUtils.phoneCode(activity, "test", phone(newPhone()), false, ok);
        Host.waitFor(() -> ok.finished);
        // A good request gives exactly one success: the raw JSON, starting with code 200.
        assertEquals(1, ok.success.size());
        assertTrue(ok.success.get(0).startsWith("{\"code\":200"));

        // An invalid phone makes the server answer with an error. XPost then shows one toast and
        // XGet another, and neither hands on a success.
        HashMap<String, Object> badPhone = phone("123");
        Recorder post500 = new Recorder();
        XHttpUtils.XPost(activity, Constant.URL.Home_Host + "/verify/code/get", "test", badPhone, true, post500);
        Host.waitFor(() -> post500.finished);
        assertEquals("系统异常", ShadowToast.getTextOfLatestToast());
        Recorder get500 = new Recorder();
        XHttpUtils.XGet(activity, Constant.URL.Home_Host + "/verify/code/get", "test", badPhone, false, get500);
        Host.waitFor(() -> get500.finished);
        assertEquals("业务逻辑错误", ShadowToast.getTextOfLatestToast());
        assertTrue(post500.success.isEmpty() && get500.success.isEmpty());

        // Removing the active network info makes the helpers act offline, and XPost toasts at
        // once.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        XHttpUtils.XPost(activity, Constant.URL.Home_Host, "test", null, false, offline);
        assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
        XHttpUtils.XGet(activity, Constant.URL.Home_Host, "test", null, false, offline);
        // The pause and the idle give any stray request time to call back. An empty, unfinished
        // Recorder therefore shows that XGet never called back at all, not even onFinished.
        Thread.sleep(200);
        Host.idle();
        assertTrue(offline.success.isEmpty() && !offline.finished);
    }
}
