package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's host here: boots the Application and the launcher activity that the manifest names,
 * under Robolectric, as a device would, then runs steps (arguments, or standard input one a line)
 * and prints the visible screen after each one. Steps:
 *   click ID|TEXT   type ID|HINT TEXT   back   menu ID|TITLE (of a shown popup menu first)   idle [TEXT]   png FILE   open FILE [MIME]   link URL
 *   scroll ID|TEXT (the screen's scrolling view down until that view shows)
 *   tap X Y (a finger's touch at that point of the screen)   key TEXT (typed as key presses)
 *   page TEXT (the button of that text on the web view's page)
 *   push KEY=VALUE ... (a data message delivered to the manifest's messaging service; prints the notifications shown)
 *   tap-notification (the newest notification tapped: its PendingIntent is sent and the activity it names starts)
 *   copy TEXT (the text put on the device's clipboard, as another app's copy does; the clipboard's text is printed with the screen)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Activity current;
    /** The window that has the input focus. */
    private View focused;
    /** The activities started, in order: when the current one finishes, the last one still open shows. */
    final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        List<String> steps = new ArrayList<>(Arrays.asList(args));
        if (args.length == 0 && System.in.available() > 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) steps.add(line.trim());
        }
        // The run below loads this class anew in Robolectric's sandbox: the steps go over as a property.
        System.setProperty("start.steps", String.join("\n", steps));
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device's restrictions service answers an empty configuration where none is pushed (Robolectric's: null).
        shadowOf((android.content.RestrictionsManager) app.getSystemService(Application.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new android.os.Bundle());
        // What a device gives the app: its storage mounted, and its own icon when it asks the package manager.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        System.setProperty("robolectric.useValidGetApplicationIcon", "false");
        // The system creates the manifest's content providers as the app's process starts; Robolectric creates none.
        for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity launcher = startFrom(launch);
        show("start", launcher);
        follow(app);
        if (current != launcher) show("start", current);
        for (String step : System.getProperty("start.steps", "").split("\n")) {
            if (step.isEmpty()) continue;
            String[] w = step.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "click": { View v = find(arg); if (v != null) click(v); break; }
                case "type": {
                    String[] a = arg.split(" ", 2);
                    // A field without an id is found by its hint: "type User name alice".
                    View v = app.getResources().getIdentifier(a[0], "id", app.getPackageName()) == 0 ? first(root(), f -> f instanceof EditText && f.isShown() && ((EditText) f).getHint() != null
                            && ((EditText) f).getHint().length() > 0 && (arg + " ").startsWith(((EditText) f).getHint() + " ")) : null;
                    if (v != null) a = new String[] {a[0], arg.substring(((TextView) v).getHint().length()).trim()};
                    else v = find(a[0]);
                    if (v instanceof TextView) ((TextView) v).setText(a.length > 1 ? a[1] : "");
                    break;
                }
                case "back": current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
                case "menu": {
                    int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                    if (shownMenu() != null) { shownMenu().getMenu().performIdentifierAction(id, 0); shownMenu().dismiss(); break; }
                    if (!shadowOf(current).clickMenuItem(id)) System.out.println("no menu item " + arg);
                    break;
                }
                case "png": png(new File(arg)); break;
                case "page": page(arg); break;
                case "scroll": { // scrolls the screen's scrolling view down until the view of that id or text is on the screen
                    View list = first(root(), f -> f.canScrollVertically(1));
                    for (int i = 0; i < 50 && list != null && (shown(arg) == null || !shown(arg).getGlobalVisibleRect(new android.graphics.Rect())) && list.canScrollVertically(1); i++) {
                        list.scrollBy(0, list.getHeight() / 2);
                        ShadowLooper.idleMainLooper();
                    }
                    find(arg);
                    break;
                }
                case "open": {
                    String[] a = arg.split(" ", 2);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(new File(a[0]).getAbsoluteFile()), a.length > 1 ? a[1] : "application/x-ica");
                    startFrom(i);
                    break;
                }
                case "link": startFrom(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); break;
                // The store's own feature-flag setting off, as for a store whose user opted out: the flag
                // service's key is unhidden by a native library (obfuscator) that is not on this machine.
                case "flags-off": launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(arg, false, app); break;
                case "idle": { // lets the app's own threads post their results; with a TEXT, until a view (or the clipboard) that holds it shows (a minute at most)
                    if (arg.isEmpty()) { Thread.sleep(2000); break; }
                    for (int i = 0; i < 300 && !holds(arg); i++) { Thread.sleep(200); follow(app); }
                    if (!holds(arg)) System.out.println("no visible view " + arg);
                    break;
                }
                case "push": { // a data message handed to the manifest's messaging service, as the system does
                    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                    List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
                    if (found.isEmpty()) { System.out.println("no service takes " + event); break; }
                    android.os.Bundle data = new android.os.Bundle();
                    for (String kv : arg.split(" (?=\\w+=)")) { String[] p = kv.split("=", 2); data.putString(p[0], p.length > 1 ? p[1] : ""); }
                    org.robolectric.android.controller.ServiceController<? extends com.google.firebase.messaging.FirebaseMessagingService> service = Robolectric.buildService(
                            Class.forName(found.get(0).serviceInfo.name).asSubclass(com.google.firebase.messaging.FirebaseMessagingService.class), event).create();
                    service.get().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
                    service.destroy();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next message is posted later
                    notifications();
                    break;
                }
                case "tap-notification": { // the newest notification's tap: its PendingIntent is sent
                    android.service.notification.StatusBarNotification newest = null;
                    for (android.service.notification.StatusBarNotification n : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
                        if (newest == null || n.getPostTime() > newest.getPostTime()) newest = n;
                    }
                    if (newest == null) { System.out.println("no notification"); break; }
                    System.out.println("tapped notification " + newest.getId());
                    newest.getNotification().contentIntent.send();
                    follow(app);
                    notifications();
                    break;
                }
                case "tap": {
                    String[] a = arg.split(" ");
                    long t = SystemClock.uptimeMillis();
                    float x = Float.parseFloat(a[0]), y = Float.parseFloat(a[1]);
                    current.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    current.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // a tap is told from a double tap by its timeout
                    Thread.sleep(500);
                    break;
                }
                case "key": {
                    for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())) current.dispatchKeyEvent(e);
                    Thread.sleep(500);
                    break;
                }
                case "copy": { // another app's copy: the text on the device's clipboard, its listeners told
                    ((android.content.ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("copied", arg));
                    Thread.sleep(500);
                    break;
                }
                default: System.out.println("unknown step: " + step);
            }
            follow(app);
            show(step, current);
        }
    }

    /** Starts the activity that the system would pick for this intent. */
    private Activity startFrom(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) { System.out.println("no activity takes " + intent); return current; }
        try {
            intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            started.add(Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup());
            current = started.get(started.size() - 1).get();
        } catch (ClassNotFoundException e) {
            System.out.println("not in the build: " + found.get(0).activityInfo.name);
        }
        return current;
    }

    /** Starts the activities that the app asked for, as the system does, and lets the looper run. */
    private void follow(Application app) throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null
                || (current != null && (next = shadowOf(current).getNextStartedActivity()) != null); ) {
            if (next.getComponent() == null) { // the system resolves it: to another app where no activity of this one takes it
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(next, 0);
                if (found.isEmpty()) { System.out.println("handed to another app: " + next.toUri(0)); continue; }
                next.setClassName(app, found.get(0).activityInfo.name);
            }
            started.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            current = started.get(started.size() - 1).get();
            ShadowLooper.idleMainLooper();
        }
        for (int i = started.size() - 1; current != null && current.isFinishing() && i >= 0; i--) {
            if (!started.get(i).get().isFinishing()) current = started.get(i).get();
        }
        // A finished activity is paused, stopped and destroyed, as the system does (the sign-in dialogs' host
        // activity is let go only then, so that the next dialog opens a new one).
        for (ActivityController<? extends Activity> c : started) if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        focus();
    }

    /** The window in front (a shown dialog's, else the screen's) takes the input focus from the one that had it, as the system gives it. */
    private void focus() {
        View front = root();
        if (front == focused) return;
        for (View w : new View[] {focused, front}) {
            if (w != null && w.getViewRootImpl() != null) ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(w.getViewRootImpl())).callWindowFocusChanged(w == front);
        }
        focused = front;
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the button of the page in the screen's (first) web view: Robolectric's WebView runs no script, so the
     * button's onclick call (bridge.function('text', 1, ...)) is made here on the object the app registered as that bridge.
     */
    private void page(String text) throws Exception {
        WebView view = (WebView) first(current.getWindow().getDecorView(), f -> f instanceof WebView);
        String html = new String(new URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\(([^\"]*)\\)\">" + Pattern.quote(text) + "<").matcher(html);
        if (!call.find()) { System.out.println("no page button " + text); return; }
        Object bridge = shadowOf(view).getJavascriptInterface(call.group(1));
        // The call's arguments as the page writes them (HTML-unescaped): quoted texts, which may hold commas, and numbers.
        List<String> list = new ArrayList<>();
        for (Matcher arg = Pattern.compile("'[^']*'|[^,\\s]+").matcher(call.group(3).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")); arg.find(); ) list.add(arg.group());
        String[] args = list.toArray(new String[0]);
        for (Method f : bridge.getClass().getMethods()) {
            if (!f.getName().equals(call.group(2)) || f.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = args[i].startsWith("'") ? args[i].substring(1, args[i].length() - 1) : Integer.valueOf(args[i]);
            f.invoke(bridge, values);
        }
    }

    /** The dialog's view when the app shows one, else the screen's. */
    private View root() {
        android.app.Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current == null ? null : current.getWindow().getDecorView();
    }

    private View find(String idOrText) {
        View v = shown(idOrText);
        if (v == null) System.out.println("no visible view " + idOrText);
        return v;
    }

    /** The shown view of that id, else of that text, on the dialog or the screen. */
    private View shown(String idOrText) {
        View root = root();
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idOrText, "id", RuntimeEnvironment.getApplication().getPackageName());
        View v = root == null ? null : id != 0 ? root.findViewById(id) : null;
        if (v == null && root != null) v = byText(root, idOrText);
        return v != null && v.isShown() ? v : null;
    }

    /** Whether the dialog or the screen shows the view of that id, or a view whose text holds that text, or the clipboard's text holds it. */
    private boolean holds(String idOrText) {
        android.content.ClipData clip = ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip();
        return shown(idOrText) != null || first(root(), f -> f instanceof TextView && f.isShown() && ((TextView) f).getText().toString().contains(idOrText)) != null
                || clip != null && clip.getItemCount() > 0 && String.valueOf(clip.getItemAt(0).getText()).contains(idOrText);
    }

    /** The first view of the tree (itself, then its children's trees in order) that the test takes. */
    private static View first(View v, java.util.function.Predicate<View> test) {
        if (v == null || test.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), test);
            if (f != null) return f;
        }
        return null;
    }

    /** A row of a list view is clicked as the list does it (its item listener), other views directly. */
    private static void click(View v) {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (!v.isClickable() || v == row) { list.performItemClick(row, position, list.getItemIdAtPosition(position)); return; }
            }
        }
        v.performClick();
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f.isClickable() || !(v.isClickable()) || v instanceof android.widget.AdapterView ? f : v;
        }
        return null;
    }

    private void show(String step, Activity a) {
        System.out.println("== after '" + step + "': " + (a == null ? "no activity" : a.getClass().getName()
                + (a.isFinishing() ? " (finishing)" : "")));
        if (a != null) print(a.getWindow().getDecorView(), "  ");
        android.app.Dialog dialog = shownDialog();
        if (dialog != null) { System.out.println("  and a dialog over it:"); print(dialog.getWindow().getDecorView(), "    "); }
        for (int i = 0; shownMenu() != null && i < shownMenu().getMenu().size(); i++) {
            android.view.MenuItem item = shownMenu().getMenu().getItem(i);
            System.out.println((i == 0 ? "  and a menu over it:\n" : "") + "    #" + a.getResources().getResourceEntryName(item.getItemId()) + " \"" + item.getTitle() + '"');
        }
        // The device's clipboard, when it holds text (the session's clipboard channel puts the host's there).
        android.content.ClipData clip = ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) System.out.println("  clipboard: \"" + clip.getItemAt(0).getText() + '"');
    }

    /** The popup menu the app shows, if any: a menu step picks from it first. */
    private static android.widget.PopupMenu shownMenu() {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    /** The dialog the app shows on top, if any: steps act on it first. */
    private static android.app.Dialog shownDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.content.Context c = d == null ? null : d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        return d != null && d.isShowing() && !(c instanceof Activity && ((Activity) c).isFinishing()) ? d : null;
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try { s.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) s.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof EditText && ((EditText) v).getHint() != null) s.append(" hint=\"").append(((EditText) v).getHint()).append('"');
        if (v instanceof WebView) s.append(' ').append(shadowOf((WebView) v).getLastLoadedUrl()).append(" last script: ").append(shadowOf((WebView) v).getLastEvaluatedJavascript());
        if (v instanceof TextView && ((TextView) v).getError() != null) s.append(" error=\"").append(((TextView) v).getError()).append('"');
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        else if (v.isSelected()) s.append(" (selected)");
        if (!v.isEnabled()) s.append(" (disabled)");
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** Prints the notifications that the app shows. */
    private static void notifications() {
        android.service.notification.StatusBarNotification[] shown = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class).getActiveNotifications();
        System.out.println("notifications shown: " + shown.length);
        for (android.service.notification.StatusBarNotification n : shown) {
            android.os.Bundle extras = n.getNotification().extras;
            System.out.println("  #" + n.getId() + " on " + n.getNotification().getChannelId() + ": \"" + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + "\" \"" + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\" opens " + shadowOf(n.getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    private void png(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file);
    }
}
