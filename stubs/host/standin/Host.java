// Stand-in for the host's part (a user's hands and Android): launches the app's activities as the
// system would, lets the app's work settle, reads the screen as text and acts on it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;

public final class Host {

    /** The activities on screen, front first. */
    private static final Deque<ActivityController<? extends Activity>> ACTIVITIES = new ArrayDeque<>();

    /** The activities in the background. */
    private static final java.util.Set<ActivityController<? extends Activity>> STOPPED = new java.util.HashSet<>();

    /** The Facebook share dialog that waits for the user's answer (the Facebook app's part). */
    private static Intent share;

    private Host() {
    }

    /** Starts the stand-in servers; call before the application is created. */
    public static void startServers() throws Exception {
        GameServer.start();
        AnalyticsServer.start();
    }

    /** Launches the launcher activity, as a tap on the app's icon does. */
    public static GoldenBarreActivity launch() {
        ACTIVITIES.clear();
        share = null;
        ActivityController<GoldenBarreActivity> controller = Robolectric.buildActivity(GoldenBarreActivity.class).setup();
        ACTIVITIES.push(controller);
        settle();
        return controller.get();
    }

    public static Activity front() {
        return ACTIVITIES.isEmpty() ? null : ACTIVITIES.peek().get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the app's work until nothing is left: the main looper, network answers, started activities. */
    public static void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            ran |= startActivities() | finishActivities();
            quiet = ran || networkBusy() ? 0 : quiet + 1;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean networkBusy() {
        if (StubHttps.busy()) {
            return true;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // retrofit names its thread after the request while it runs one
            if (t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    /** Time passes: delayed posts and alarms that fall due run. */
    public static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // java.util.Timer tasks (the analytics log flush every 10 s) run on the real clock: it passes too, up to 10 s
        try {
            Thread.sleep(Math.min(ms, 10_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Due alarms run only here, after the waited time has passed, while Android fires an alarm
        // at its own time. Each alarm is cancelled before it is sent, so a repeating alarm goes
        // off once here; Android would schedule it again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                try {
                    alarms.cancel(alarm.operation);
                    alarm.operation.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    // cancelled meanwhile
                }
            }
        }
        settle();
    }

    /** The activities that the app started come to the front, as the system would launch them. */
    private static boolean startActivities() {
        boolean started = false;
        Intent intent;
        Deque<Intent> pending = new ArrayDeque<>();
        while ((intent = nextStarted(pending)) != null) {
            started = true;
            if (com.facebook.widget.FacebookDialog.ACTION.equals(intent.getAction())) {
                share = intent;
                continue;
            }
            if (com.facebook.Session.LOGIN_ACTION.equals(intent.getAction())) {
                signIn(intent);
                continue;
            }
            if (intent.getComponent() == null && intent.resolveActivity(app().getPackageManager()) != null) {
                intent.setComponent(intent.resolveActivity(app().getPackageManager())); // an implicit intent: the activity that declares it
            }
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null) {
                StubHttps.out.println("host: no activity for " + intent);
                continue;
            }
            // An activity class already on the deque is reused and gets the new intent, whatever
            // the intent's flags or the activity's launch mode. Android, by default, would create
            // a new instance.
            for (ActivityController<? extends Activity> c : ACTIVITIES) {
                if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                    bringToFront(c, intent);
                    name = null;
                    break;
                }
            }
            if (name != null) {
                try {
                    Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                    if (!ACTIVITIES.isEmpty()) {
                        ACTIVITIES.peek().pause();
                    }
                    ACTIVITIES.push(Robolectric.buildActivity(type, intent).setup());
                } catch (ClassNotFoundException e) {
                    StubHttps.out.println("host: no activity for " + intent);
                }
            }
        }
        return started;
    }

    /**
     * The Facebook login screen covers the app (paused) and answers at once: signed in with the
     * fb.user account (RESULT_OK), or failed when none is set; the app resumes after the result.
     */
    private static void signIn(Intent login) {
        ActivityController<? extends Activity> c = ACTIVITIES.peek();
        c.pause();
        boolean account = !System.getProperty(com.facebook.Session.USER_PROPERTY, "").isEmpty();
        shadowOf(c.get()).receiveResult(login, account ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        c.resume();
    }

    /** The next activity that the app started, in the order of the starts (Robolectric hands the latest first). */
    private static Intent nextStarted(Deque<Intent> pending) {
        Deque<Intent> latest = new ArrayDeque<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            latest.push(intent);
        }
        pending.addAll(latest);
        return pending.poll();
    }

    private static void bringToFront(ActivityController<? extends Activity> c, Intent intent) {
        ActivityController<? extends Activity> front = ACTIVITIES.peek();
        if (front != c) {
            front.pause();
            ACTIVITIES.remove(c);
            ACTIVITIES.push(c);
        }
        c.newIntent(intent);
        if (STOPPED.remove(c)) {
            c.restart();
        }
        c.resume();
    }

    /** A finished activity leaves, and the one under it comes back. */
    private static boolean finishActivities() {
        boolean finished = false;
        // The last activity left is never popped or destroyed here, even when it is finishing.
        // Android would destroy it.
        while (!ACTIVITIES.isEmpty() && front().isFinishing() && ACTIVITIES.size() > 1) {
            ACTIVITIES.pop().pause().stop().destroy();
            ACTIVITIES.peek().resume();
            finished = true;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(ACTIVITIES)) {
            if (c != ACTIVITIES.peek() && c.get().isFinishing()) { // finished under the front one, as a trampoline that started it
                ACTIVITIES.remove(c);
                c.stop().destroy();
                finished = true;
            }
        }
        return finished;
    }

    /** The home key. */
    public static void leave() {
        STOPPED.add(ACTIVITIES.peek().pause().stop());
        settle();
    }

    /** Back into the app from the launcher. */
    public static void comeBack() {
        STOPPED.remove(ACTIVITIES.peek().restart().resume());
        settle();
    }

    /** The device turns: the front activity is recreated from its saved state. */
    public static void rotate() {
        ACTIVITIES.peek().recreate();
        settle();
    }

    /** The showing dialog, if any. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The window that takes the user's hands: a showing dialog, else the front activity. */
    private static View window() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** The shown view with this id name, in the dialog first, then in the front activity. */
    public static View view(String idName) {
        int id = idOf(idName);
        View v = dialog() == null ? null : dialog().getWindow().getDecorView().findViewById(id);
        if (v == null || !v.isShown()) {
            v = shown(front().getWindow().getDecorView(), id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        return v;
    }

    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int idOf(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        if (id == 0) {
            id = app().getResources().getIdentifier(idName, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + idName);
        }
        return id;
    }

    public static void tap(String idName) {
        view(idName).performClick();
        settle();
    }

    public static void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    /** A tap on row n of a list. */
    public static void item(String idName, int n) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        list.performItemClick(adapter.getView(n, null, list), n, adapter.getItemId(n));
        settle();
    }

    /** A tap on the nth link (from 1) of a text. */
    public static void link(String idName, int n) {
        TextView text = (TextView) view(idName);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        links[n - 1].onClick(text);
        settle();
    }

    /** A dialog's positive (ok) or negative button; the Facebook share dialog: share or cancel. */
    public static void answer(boolean ok) {
        Dialog d = dialog();
        if (share != null) {
            Intent result = new Intent().putExtra(com.facebook.widget.FacebookDialog.EXTRA_DID_COMPLETE, ok);
            if (ok) {
                result.putExtra(com.facebook.widget.FacebookDialog.EXTRA_POST_ID, "post-" + System.nanoTime());
            }
            shadowOf(front()).receiveResult(share, Activity.RESULT_OK, result);
            share = null;
        } else if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (d != null && !ok) {
            d.cancel();
        }
        settle();
    }

    /** The back key: a showing dialog takes it, else the front activity. */
    public static void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            Activity a = front();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** A touch on the game surface. */
    public static void touch() {
        View surface = surface(front().getWindow().getDecorView());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 10, 10, 0);
        surface.dispatchTouchEvent(down);
        surface.dispatchTouchEvent(up);
        settle();
    }

    private static View surface(View root) {
        if (root instanceof Cocos2dxGLSurfaceView) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = surface(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A call of the native game into the activity, such as openEndGamePopup or changeBackground 3. */
    public static void call(String method, Integer arg) throws Exception {
        Activity a = front();
        if (method.equals("openEndGamePopup")) {
            fr.quabelia.goldenbarre.Utils.CppBridge.pauseGame(); // the game is over: its time and shots stop
        }
        if (arg == null) {
            a.getClass().getMethod(method).invoke(a);
        } else {
            a.getClass().getMethod(method, int.class).invoke(a, arg);
        }
        settle();
    }

    /** A push message of the analytics service for a campaign, as Play services hands it to the app: an ordered broadcast. */
    public static void push(String campaign, String text) throws org.json.JSONException {
        org.json.JSONObject aps = new org.json.JSONObject().put("alert", text).put("sound", "default")
                .put("other", new org.json.JSONObject().put("FA", new org.json.JSONObject().put("i", campaign)));
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .addCategory(app().getPackageName()).putExtra("from", com.dorbevex.android.DorbeVex.getGcmSenderId())
                .putExtra("message", new org.json.JSONObject().put("aps", aps).toString());
        app().sendOrderedBroadcast(intent, null);
        settle();
    }

    /** A tap on the nth (from 1) notification that shows. */
    public static void notification(int n) throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(n - 1);
        notification.contentIntent.send();
        // An auto-cancel notification clears every notification here. Android removes only the one
        // that was tapped.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancelAll();
        }
        settle();
    }

    /** A PNG of the front window. */
    public static void shot(String file) throws IOException {
        View root = window();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen as text: the activity, its fragments (top last), each shown view with an id, a dialog. */
    public static String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = front();
        s.append("== ").append(a.getClass().getSimpleName()).append('\n');
        if (a instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null && f.isAdded()) {
                        names.add(f.getClass().getSimpleName());
                    }
                }
            }
            s.append("fragments: ").append(String.join(", ", names)).append('\n');
        }
        views(a.getWindow().getDecorView(), s, "");
        if (share != null) {
            s.append("-- facebook share: ").append(share.getStringExtra(com.facebook.widget.FacebookDialog.EXTRA_TITLE))
                    .append("\nok: share\ncancel: cancel\n");
        }
        Dialog d = dialog();
        if (d != null) {
            s.append("-- dialog\n");
            if (d instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) d).getTitle();
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                if (title != null && title.length() > 0) {
                    s.append("title: ").append(title).append('\n');
                }
                if (message != null) {
                    s.append("message: ").append(message).append('\n');
                }
                button(s, "ok", ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE));
                button(s, "cancel", ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE));
                button(s, "tap button3", ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL));
            } else {
                StringBuilder texts = new StringBuilder();
                texts(d.getWindow().getDecorView(), texts);
                s.append("texts:").append(texts).append('\n');
            }
            views(d.getWindow().getDecorView(), s, "");
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            s.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return s.toString();
    }

    private static void button(StringBuilder s, String name, View b) {
        if (b != null && b.isShown()) {
            s.append(name).append(": ").append(((TextView) b).getText()).append('\n');
        }
    }

    private static void views(View v, StringBuilder s, String indent) {
        if (!v.isShown()) {
            return;
        }
        String name = name(v);
        if (name == null && v instanceof WebView) {
            name = "webview"; // a page without an id (the rich campaign)
        }
        if (name != null) {
            s.append(indent).append(name);
            if (v instanceof CompoundButton) {
                s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            }
            if (v instanceof TextView) {
                s.append(": ").append(((TextView) v).getText());
            } else if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
                int res = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
                s.append(res > 0 ? ": @" + v.getResources().getResourceEntryName(res) : "");
            } else if (v instanceof WebView) {
                String data = "";
                ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
                if (page != null) {
                    data = page.data.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                }
                if (data.isEmpty() && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                    data = shadowOf((WebView) v).getLastLoadedUrl();
                }
                s.append(": ").append(data.length() > 300 ? data.substring(0, 300) + "..." : data);
            }
            s.append('\n');
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(((ListAdapter) list.getAdapter()).getView(i, null, (ViewGroup) list), row);
                s.append(indent).append("  ").append(i).append(':').append(row).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), s, name != null ? indent + "  " : indent);
            }
        }
    }

    private static void texts(View v, StringBuilder row) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            row.append(' ').append(((TextView) v).getText()).append(" |");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), row);
            }
        }
    }

    private static String name(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            String name = v.getResources().getResourceEntryName(v.getId());
            return v.getResources().getResourcePackageName(v.getId()).equals("android") ? null : name;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
