/*
 * The start command's device runner (a helper, not part of the app): Robolectric is the device. Run as
 *   mvn -q test -Dtest=run.Device -Dsteps=FILE -Dsurefire.failIfNoSpecifiedTests=false
 * Without -Dsteps it does nothing, and surefire's default includes do not name it. It starts the booking
 * server stand-in (port: -Dbookingserver.port, default 8089; another port is given to the app through its
 * "providerConfigUrl" setting) and the manifest's launcher activity, follows
 * the activities the app starts and finishes, and carries out a user's steps from FILE, one a line:
 *   type <id> <text>        focus the view and replace its text
 *   click <id>              click a view; click "<text>" clicks the shown view with that text
 *                           (in a list: that row)
 *   pick <id> <position>    pick an item of a list, spinner or shown auto-complete suggestions
 *   menu <id or title>      choose an options-menu item ("menu home": the action bar's home/up)
 *   drawer <position>       pick an item of the navigation drawer's list
 *   back                    the back key (a shown dialog or popup takes it first)
 *   wait                    let time pass until every queued request is answered (at most 10 s)
 *   screen                  print the activity, its title and the visible texts, shown dialogs and
 *                           popups (suggestions, drop-downs) too
 *   shot <file.png>         save a picture of the screen
 * <id> is an R.id name of the app (or of android). Blank lines and lines starting with # are skipped.
 * Each step is echoed as "> step"; "!" lines tell of a step that could not be done.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zendavio.iwla.session.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/** An activity of the back stack; the last one is shown and resumed, the others are stopped. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		Entry caller;
		boolean stopped;
		final List<Runnable> results = new ArrayList<>();
	}

	/** A step that cannot be done on this screen. */
	private static class StepError extends RuntimeException {
		StepError(String message) {
			super(message);
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private int toastsSeen;
	private Bitmap frame;

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps");
		if (steps == null || steps.isEmpty()) {
			return;
		}
		List<String> lines = Files.readAllLines(Paths.get(steps));
		BookingServer server = BookingServer.start(Integer.getInteger("bookingserver.port", 8089));
		try {
			Application app = RuntimeEnvironment.getApplication();
			if (server.getPort() != 8089) {
				// the app's resources name port 8089; its provider setting points it at this server instead
				PreferenceManager.getDefaultSharedPreferences(app).edit()
						.putString("providerConfigUrl", server.getBaseUrl() + "RuntimeConfiguration").commit();
			}
			start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			settle();
			for (String line : lines) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				if (stack.isEmpty()) {
					System.out.println("! the app has closed");
					break;
				}
				try {
					step(line);
					settle();
				} catch (StepError | NumberFormatException e) {
					System.out.println("! " + e.getMessage());
				}
			}
		} finally {
			System.out.flush();
			server.stop();
		}
	}

	private void step(String line) throws Exception {
		String[] p = line.split("\\s+", 2);
		String arg = p.length > 1 ? p[1].trim() : "";
		String[] a = arg.split("\\s+", 2);
		switch (p[0]) {
		case "type":
			View v = view(a[0]);
			if (!(v instanceof TextView) || !v.isEnabled()) {
				throw new StepError(a[0] + " takes no text here");
			}
			v.requestFocus();
			((TextView) v).setText(a.length > 1 ? a[1] : "");
			break;
		case "click":
			click(arg.startsWith("\"") ? byText(arg.replaceAll("^\"|\"$", "")) : view(arg), arg);
			break;
		case "pick":
			pick(view(a[0]), Integer.parseInt(a.length > 1 ? a[1] : ""));
			break;
		case "menu":
			menu(arg);
			break;
		case "drawer":
			drawer(Integer.parseInt(arg));
			break;
		case "back":
			View window = windows().get(windows().size() - 1);
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wait":
			int quiet = 0;
			for (int i = 0; i < 200 && quiet < 10 && !stack.isEmpty(); i++) {
				Thread.sleep(50);
				frames(1);
				follow();
				quiet = pending() == 0 ? quiet + 1 : 0;
			}
			if (pending() > 0) {
				System.out.println("  (" + pending() + " requests still unanswered)");
			}
			break;
		case "screen":
			screen();
			break;
		case "shot":
			shot(arg);
			break;
		default:
			throw new StepError("unknown step " + p[0]);
		}
	}

	/**
	 * Lets the half second a user takes between steps pass (what the step posted, animations), then
	 * follows started and finished activities and shows new toasts.
	 */
	private void settle() throws Exception {
		frames(10);
		follow();
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Lets time pass as on a device, in frames of 50 ms: the main looper runs, then the screen is drawn
	 * (Robolectric draws nothing itself, and scrolling, drawers and pagers move on draw).
	 */
	private void frames(int count) {
		for (int i = 0; i < count && !stack.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			frame = draw(frame);
		}
	}

	/** Draws the windows as the window manager places them, a dialog dimming what is below it. */
	private Bitmap draw(Bitmap bitmap) {
		View decor = top().activity.getWindow().getDecorView();
		if (bitmap == null || bitmap.getWidth() != decor.getWidth() || bitmap.getHeight() != decor.getHeight()) {
			bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		for (View w : windows()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			Rect at = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (w != decor) {
				Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(),
						new Rect(at), lp.x, lp.y, at);
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
				}
			}
			canvas.save();
			canvas.translate(at.left, at.top);
			w.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	// ---- activities, as Android runs them (standard launch mode, FLAG_ACTIVITY_CLEAR_TOP)

	private Entry top() {
		return stack.get(stack.size() - 1);
	}

	private void follow() throws Exception {
		for (boolean changed = true; changed && !stack.isEmpty();) {
			changed = false;
			List<IntentForResult> started = new ArrayList<>();
			for (IntentForResult s; (s = shadowOf(top().activity).getNextStartedActivityForResult()) != null;) {
				started.add(0, s);
			}
			for (IntentForResult s : started) {
				start(s.intent, s.requestCode);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
				if (stack.get(i).activity.isFinishing()) {
					close(i);
					changed = true;
				}
			}
		}
	}

	private void start(Intent intent, int requestCode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			System.out.println("  (opens outside the app: " + intent + ")");
			return;
		}
		Class<? extends Activity> cls = Class.forName(cn.getClassName(), true, app.getClassLoader())
				.asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int i = stack.size() - 1;
			while (i >= 0 && stack.get(i).activity.getClass() != cls) {
				i--;
			}
			while (i >= 0 && stack.size() > i) {
				Entry old = stack.remove(stack.size() - 1);
				result(old);
				if (!old.stopped) {
					old.controller.pause().stop();
				}
				old.controller.destroy();
			}
		}
		Entry caller = stack.isEmpty() ? null : top();
		if (caller != null && !caller.stopped) {
			caller.controller.windowFocusChanged(false).pause();
		}
		Entry e = new Entry();
		e.intent = intent;
		e.requestCode = requestCode;
		e.caller = caller;
		e.controller = Robolectric.buildActivity(cls, new Intent(intent).setComponent(cn)).setup().windowFocusChanged(true);
		e.activity = e.controller.get();
		stack.add(e);
		if (caller != null && !caller.stopped) {
			caller.controller.saveInstanceState(new Bundle()).stop();
			caller.stopped = true;
		}
		System.out.println("  -> " + cls.getSimpleName());
	}

	/** Removes a finishing activity; the one below comes back, with the result if it asked for one. */
	private void close(int i) {
		Entry e = stack.remove(i);
		Entry below = i == stack.size() && !stack.isEmpty() ? top() : null;
		if (!e.stopped) {
			e.controller.windowFocusChanged(false).pause();
		}
		result(e);
		if (below != null) {
			below.controller.restart();
			below.results.forEach(Runnable::run);
			below.results.clear();
			below.controller.resume().windowFocusChanged(true);
			below.stopped = false;
			System.out.println("  <- " + below.activity.getClass().getSimpleName());
		}
		if (!e.stopped) {
			e.controller.stop();
		}
		e.controller.destroy();
		if (stack.isEmpty()) {
			System.out.println("  (the app has closed)");
		}
	}

	/** A finished activity's result waits for its caller to come back, as on Android. */
	private static void result(Entry e) {
		if (e.requestCode >= 0 && e.caller != null) {
			int code = shadowOf(e.activity).getResultCode();
			Intent data = shadowOf(e.activity).getResultIntent();
			e.caller.results.add(() -> shadowOf(e.caller.activity).receiveResult(e.intent, code, data));
		}
	}

	/** Volley requests queued and not yet answered on the main thread. */
	private static int pending() throws Exception {
		Object singleton = field(VolleySingleton.class, "mInstance", null);
		Object queue = singleton == null ? null : field(VolleySingleton.class, "mRequestQueue", singleton);
		Set<?> requests = queue == null ? Collections.emptySet() : (Set<?>) field(RequestQueue.class, "mCurrentRequests", queue);
		synchronized (requests) {
			return requests.size();
		}
	}

	private static Object field(Class<?> type, String name, Object of) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	// ---- the screen: the current activity's window, then its shown dialogs and popups

	private List<View> windows() {
		List<View> windows = new ArrayList<>();
		windows.add(top().activity.getWindow().getDecorView());
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			Context c = w.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (c == top().activity && w.isShown() && !windows.contains(w)) {
				windows.add(w);
			}
		}
		return windows;
	}

	/** The windows a view is looked up in, topmost first. */
	private List<View> roots() {
		List<View> roots = windows();
		Collections.reverse(roots);
		return roots;
	}

	private int id(String name) {
		Activity a = top().activity;
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		return id != 0 ? id : a.getResources().getIdentifier(name, "id", "android");
	}

	private View view(String name) {
		int id = id(name);
		if (id == 0) {
			throw new StepError("no id " + name);
		}
		View hidden = null;
		for (View root : roots()) {
			View v = root.findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
			hidden = v != null ? v : hidden;
		}
		throw new StepError(name + (hidden != null ? " is not shown" : " is not on this screen"));
	}

	private View byText(String text) {
		for (View root : roots()) {
			View v = first(root, root, t -> t instanceof TextView && ((TextView) t).getText().toString().trim().equals(text));
			if (v != null) {
				return v;
			}
		}
		throw new StepError("no \"" + text + "\" on this screen");
	}

	/** Shown and inside its window (not a pager's other page, a closed drawer or a collapsed panel). */
	private static boolean visible(View v, View root) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return v.getVisibility() == View.VISIBLE && at[0] < root.getWidth() && at[0] + v.getWidth() > 0
				&& at[1] < root.getHeight() && at[1] + v.getHeight() > 0;
	}

	/** The first view, in view order, that passes the test; with a root: only those visible in it. */
	private static View first(View v, View root, Predicate<View> test) {
		if (root != null && !visible(v, root)) {
			return null;
		}
		if (test.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), root, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ---- steps

	private void click(View v, String what) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.isClickable()) {
				if (!c.isEnabled()) {
					throw new StepError(what + " is not enabled");
				}
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView && !(c.getParent() instanceof AbsSpinner)) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new StepError(what + " does not take clicks");
	}

	private void pick(View v, int position) throws Exception {
		if (v instanceof AutoCompleteTextView) {
			if (!((AutoCompleteTextView) v).isPopupShowing()) {
				throw new StepError("no suggestions are shown");
			}
			((ListPopupWindow) field(AutoCompleteTextView.class, "mPopup", v)).performItemClick(position);
			return;
		}
		AdapterView<?> list = (AdapterView<?>) (v instanceof AdapterView ? v : first(v, null, AbsListView.class::isInstance));
		if (list == null) {
			throw new StepError("not a list");
		}
		if (position < 0 || position >= list.getCount()) {
			throw new StepError("no item " + position + " (" + list.getCount() + " items)");
		}
		if (list instanceof AbsSpinner) {
			((AbsSpinner) list).setSelection(position);
			return;
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Chooses an item of the window's options menu (the action bar's), as a touch on it does. */
	private void menu(String name) throws Exception {
		Activity a = top().activity;
		Method panel = a.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(a.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Menu menu = state == null ? null : (Menu) field(state.getClass(), "menu", state);
		int id = id(name);
		MenuItem item = menu == null ? null : id != 0 && menu.findItem(id) != null ? menu.findItem(id) : titled(menu, name);
		if (item == null && id == android.R.id.home) {
			shadowOf(a).clickMenuItem(id);
		} else if (item == null || !item.isVisible() || !item.isEnabled()) {
			throw new StepError("no menu item " + name);
		} else {
			menu.performIdentifierAction(item.getItemId(), 0);
		}
	}

	private static MenuItem titled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title)) {
				return item;
			}
			MenuItem sub = item.hasSubMenu() ? titled(item.getSubMenu(), title) : null;
			if (sub != null) {
				return sub;
			}
		}
		return null;
	}

	private void drawer(int position) throws Exception {
		DrawerLayout layout = (DrawerLayout) first(top().activity.getWindow().getDecorView(), null, DrawerLayout.class::isInstance);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			View list = first(child, null, AbsListView.class::isInstance);
			if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0 && list != null) {
				pick(list, position);
				return;
			}
		}
		throw new StepError("this screen has no drawer list");
	}

	private void screen() {
		Activity a = top().activity;
		System.out.println("  == " + a.getClass().getSimpleName() + ": " + a.getTitle());
		for (View w : windows()) {
			if (w != a.getWindow().getDecorView()) {
				System.out.println(w.getClass().getSimpleName().equals("DecorView") ? "  -- dialog" : "  -- popup");
			}
			texts(w, w);
		}
	}

	private static void texts(View v, View root) {
		if (!visible(v, root)) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString().trim();
			if (t.getTransformationMethod() instanceof PasswordTransformationMethod) {
				s = s.replaceAll(".", "\u2022");
			}
			if (s.isEmpty() && t.getHint() != null) {
				s = "(" + t.getHint() + ")";
			}
			if (v instanceof CompoundButton) {
				s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
			}
			if (!s.trim().isEmpty()) {
				boolean named = v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f;
				System.out.println("    " + s.replace('\n', ' ')
						+ (named ? "  #" + v.getResources().getResourceEntryName(v.getId()) : "")
						+ (v.isEnabled() ? "" : "  (disabled)"));
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), root);
		}
	}

	private void shot(String file) throws Exception {
		Bitmap bitmap = draw(null);
		File f = new File(file).getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + f + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

}
