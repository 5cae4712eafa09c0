/*
 * The start command's device runner (a helper, not part of the app; Robolectric is the device):
 *   mvn -q test -Dtest=run.Device -Dsteps=FILE -Dsurefire.failIfNoSpecifiedTests=false
 * starts the booking server stand-in (-Dbookingserver.port, default 8089; another port is given to the app as
 * its "providerConfigUrl" setting) and the launcher activity on a device whose clock shows the wall time and
 * which has a mail app and a dialer (outside the app), follows the activities the app starts and finishes, and
 * carries out the steps of FILE, one a line (blank lines and # lines are skipped):
 *   type <id> <text>        focus the view and replace its text; type "<text>" <text>: the first editable field
 *                           at or after the view that shows that text or hint
 *   click <id>              click a view; click "<text>": the shown view with that text (in a list: its row)
 *   pick <id> <position>    pick an item of a list, spinner or shown auto-complete suggestions; pick <id> <value>:
 *                           turn a number picker to the value it shows, set a rating bar to that many stars
 *   menu <id or title>      choose an options-menu item ("menu home": the action bar's home/up)
 *   drawer <position>       pick an item of the navigation drawer's list
 *   scroll down|up          swipe the topmost scrolling view of the top window by most of its height
 *   tap <x> <y>             touch that point, in the pixels of a shot
 *   back                    the back key (a shown dialog or popup takes it first)
 *   wait                    wait until every queued request is answered (at most 10 s); wait <seconds>: that long
 *   network off|on          switch the device's active network
 *   start                   launch the app again, once it has closed
 *   screen                  print the activity, its title and the visible texts (and web pages' addresses),
 *                           dialogs and popups too
 *   shot <file.png>         save a picture of the screen
 * <id>: an R.id name of the app or of android. <text>: as screen prints it. Each step is echoed as "> step";
 * "!" tells it could not be done.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zendavio.iwla.session.VolleySingleton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/**
	 * An activity of the back stack: the last one is resumed, the others are stopped. It keeps the activity
	 * that started it for a result, and the results handed to it for when it comes back.
	 */
	private record Entry(ActivityController<? extends Activity> controller, int requestCode, Activity caller,
			List<Runnable> results) {}

	private static class StepError extends RuntimeException {
		StepError(String message) {
			super(message);
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private int toastsSeen;
	private NetworkInfo network;

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps");
		if (steps == null || steps.isEmpty())
			return;
		BookingServer server = BookingServer.start(Integer.getInteger("bookingserver.port", 8089));
		try {
			Application app = RuntimeEnvironment.getApplication();
			if (server.getPort() != 8089) // the port the app's resources name
				PreferenceManager.getDefaultSharedPreferences(app).edit()
						.putString("providerConfigUrl", server.getBaseUrl() + "RuntimeConfiguration").commit();
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
			outsideApp("mail", new IntentFilter(Intent.ACTION_SEND, "*/*"));
			IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
			dial.addDataScheme("tel");
			outsideApp("dialer", dial);
			launch();
			for (String line : Files.readAllLines(Paths.get(steps))) {
				if (line.isBlank() || line.trim().startsWith("#"))
					continue;
				System.out.println("> " + line.trim());
				try {
					step(line.trim().split("\\s+", 2));
					frames(10); // the half second a user takes between steps
				} catch (StepError | NumberFormatException e) {
					System.out.println("! " + e.getMessage());
				}
			}
		} finally {
			server.stop();
		}
	}

	private void step(String[] parts) throws Exception {
		String arg = parts.length > 1 ? parts[1] : "";
		String[] args = arg.startsWith("\"") ? quoted(arg) : arg.split("\\s+", 2);
		if (stack.isEmpty() && !parts[0].equals("start") && !parts[0].equals("network"))
			throw new StepError("the app has closed");
		switch (parts[0]) {
		case "type" -> {
			if (!((arg.startsWith("\"") ? field(args[0]) : view(args[0])) instanceof TextView v) || !v.isEnabled())
				throw new StepError(args[0] + " takes no text here");
			v.requestFocus();
			v.setText(args.length > 1 ? args[1] : "");
		}
		case "click" -> click(arg.startsWith("\"") ? find(t -> t instanceof TextView && text(t).equals(args[0]), true,
				"no " + arg + " on this screen") : view(arg), arg);
		case "pick" -> pick(view(args[0]), args.length > 1 ? args[1] : "");
		case "menu" -> menu(arg);
		case "drawer" -> pick(find(t -> t.getLayoutParams() instanceof DrawerLayout.LayoutParams lp && lp.gravity != 0, false,
				"this screen has no drawer"), arg);
		case "scroll" -> {
			int direction = arg.equals("down") ? 1 : arg.equals("up") ? -1 : 0;
			View w = windows().get(windows().size() - 1);
			View v = direction == 0 ? null : first(w, w, t -> t.canScrollVertically(direction));
			if (v == null)
				throw new StepError(direction == 0 ? "scroll down or scroll up" : "nothing here scrolls " + arg);
			int[] at = new int[2];
			v.getLocationInWindow(at);
			float x = at[0] + v.getWidth() / 2f, low = at[1] + v.getHeight() * 0.9f, high = at[1] + v.getHeight() * 0.1f;
			touch(w, x, direction > 0 ? low : high, x, direction > 0 ? high : low);
		}
		case "tap" -> {
			float x = Float.parseFloat(args[0]), y = Float.parseFloat(args.length > 1 ? args[1] : "");
			List<View> windows = new ArrayList<>(windows());
			Collections.reverse(windows);
			View w = windows.stream().filter(t -> placed(t).contains((int) x, (int) y)).findFirst()
					.orElseThrow(() -> new StepError("no window at " + arg));
			Rect at = placed(w);
			touch(w, x - at.left, y - at.top, x - at.left, y - at.top);
		}
		case "back" -> {
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
				windows().get(windows().size() - 1).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		case "network" -> {
			if (!arg.equals("on") && !arg.equals("off"))
				throw new StepError("network on or network off");
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
					.setActiveNetworkInfo(arg.equals("on") ? network : null);
		}
		case "start" -> {
			if (!stack.isEmpty())
				throw new StepError("the app is running");
			launch();
		}
		case "wait" -> {
			int seconds = arg.isEmpty() ? 0 : Integer.parseInt(arg);
			for (int i = 0, quiet = 0; i < (seconds > 0 ? seconds * 20 : 200) && (seconds > 0 || quiet < 10) && !stack.isEmpty(); i++) {
				Thread.sleep(50); // Volley's network threads are real; its requests are answered on the looper
				frames(1);
				Object queue = field(VolleySingleton.class, "mRequestQueue", VolleySingleton.getInstance());
				quiet = queue == null || ((Set<?>) field(RequestQueue.class, "mCurrentRequests", queue)).isEmpty() ? quiet + 1 : 0;
			}
		}
		case "screen" -> screen();
		case "shot" -> {
			try (var out = Files.newOutputStream(Paths.get(arg))) {
				draw().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		default -> throw new StepError("unknown step " + parts[0]);
		}
	}

	// Frames of 50 ms: the looper runs, the screen is drawn (scrolling, drawers and pagers move on draw),
	// started and finished activities are followed and new toasts told.
	private void frames(int count) throws Exception {
		for (int i = 0; i < count && !stack.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			draw();
			follow();
			if (ShadowToast.shownToastCount() > toastsSeen)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			toastsSeen = ShadowToast.shownToastCount();
		}
	}

	/** Draws the windows, each where its gravity places it. */
	private Bitmap draw() {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View w : windows()) {
			Rect at = placed(w);
			canvas.translate(at.left, at.top);
			w.draw(canvas);
			canvas.translate(-at.left, -at.top);
		}
		return bitmap;
	}

	/** Where the window's gravity places it on the screen. */
	private Rect placed(View w) {
		View decor = top().getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
		Rect at = new Rect();
		Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(),
				new Rect(0, 0, Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight())), lp.x, lp.y, at);
		return at;
	}

	private Activity top() {
		return stack.get(stack.size() - 1).controller.get();
	}

	/** Starts the activities the shown one started, and removes the finished ones, as Android does. */
	private void follow() throws Exception {
		for (boolean changed = true; changed && !stack.isEmpty();) {
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult s; (s = shadowOf(top()).getNextStartedActivityForResult()) != null;)
				started.add(0, s); // the last started comes first
			for (ShadowActivity.IntentForResult s : started)
				start(s.intent, s.requestCode);
			changed = !started.isEmpty();
			for (int i = stack.size() - 1; i >= 0 && !changed; i--)
				if (changed = stack.get(i).controller.get().isFinishing())
					close(i);
		}
	}

	/** Starts the launcher activity, as the app's icon does. */
	private void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		frames(10);
	}

	/** Installs an app of another package whose activity handles the filter's intents. */
	private static void outsideApp(String name, IntentFilter filter) throws Exception {
		ComponentName component = new ComponentName("device." + name, "device." + name + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private void start(Intent intent, int requestCode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
			System.out.println("  (opens outside the app: " + intent + ")");
			return;
		}
		Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		// FLAG_ACTIVITY_CLEAR_TOP: an activity of that class and those above it finish; follow() removes them
		boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& stack.stream().anyMatch(e -> e.controller.get().getClass() == cls);
		for (int i = stack.size() - 1; clear && i >= 0; i--) {
			stack.get(i).controller.get().finish();
			clear = stack.get(i).controller.get().getClass() != cls;
		}
		ActivityController<?> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller;
		if (caller != null)
			caller.windowFocusChanged(false).pause();
		stack.add(new Entry(Robolectric.buildActivity(cls, new Intent(intent).setClassName(app, ri.activityInfo.name))
				.setup().windowFocusChanged(true), requestCode, caller == null ? null : caller.get(), new ArrayList<>()));
		if (caller != null)
			caller.saveInstanceState(new Bundle()).stop();
		System.out.println("  -> " + cls.getSimpleName());
	}

	/**
	 * Removes a finishing activity and hands its result to the activity that started it for one; if it was
	 * shown, the one below comes back, with the results handed to it.
	 */
	private void close(int i) {
		Entry e = stack.remove(i);
		int code = shadowOf(e.controller.get()).getResultCode();
		Intent data = shadowOf(e.controller.get()).getResultIntent();
		for (Entry c : stack)
			if (e.requestCode >= 0 && c.controller.get() == e.caller)
				c.results.add(() -> shadowOf(c.controller.get()).callOnActivityResult(e.requestCode, code, data));
		if (i == stack.size()) {
			e.controller.windowFocusChanged(false).pause();
			if (!stack.isEmpty()) {
				Entry below = stack.get(i - 1);
				below.controller.restart();
				below.results.forEach(Runnable::run);
				below.results.clear();
				below.controller.resume().windowFocusChanged(true);
				System.out.println("  <- " + below.controller.get().getClass().getSimpleName());
			} else
				System.out.println("  (the app has closed)");
			e.controller.stop();
		}
		e.controller.destroy();
	}

	private static Object field(Class<?> type, String name, Object of) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/** The shown activity's window, then the dialogs and popups shown over it. */
	private List<View> windows() {
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
		return all.subList(all.indexOf(top().getWindow().getDecorView()), all.size()).stream().filter(View::isShown).toList();
	}

	private int id(String name) {
		int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
		return id != 0 ? id : top().getResources().getIdentifier(name, "id", "android");
	}

	/** The text in quotes at the start of the argument, and the rest. */
	private static String[] quoted(String arg) {
		int end = arg.indexOf('"', 1);
		if (end < 0)
			throw new StepError("no closing \" in " + arg);
		return new String[] { arg.substring(1, end), arg.substring(end + 1).trim() };
	}

	/** A view's text as screen prints it. */
	private static String text(View v) {
		return v instanceof TextView t ? t.getText().toString().trim().replace('\n', ' ') : "";
	}

	/** The first editable field at or after the view that shows the text (or has it as hint), in its window. */
	private View field(String label) {
		View at = find(t -> t instanceof TextView v && (text(v).equals(label) || label.equals(String.valueOf(v.getHint()))), true,
				"no \"" + label + "\" on this screen");
		boolean[] seen = { false };
		View field = first(at.getRootView(), at.getRootView(), t -> (seen[0] |= t == at) && t instanceof EditText && t.isFocusable());
		if (field == null)
			throw new StepError("no field at \"" + label + "\"");
		return field;
	}

	private View view(String name) {
		int id = id(name);
		return find(t -> id != 0 && t.getId() == id && t.isShown(), false, id == 0 ? "no id " + name : name + " is not shown");
	}

	/** The first view that passes the test, topmost window first; inWindow: only those visible in it. */
	private View find(Predicate<View> test, boolean inWindow, String error) {
		List<View> windows = new ArrayList<>(windows());
		Collections.reverse(windows);
		return windows.stream().map(w -> first(w, inWindow ? w : null, test)).filter(Objects::nonNull).findFirst()
				.orElseThrow(() -> new StepError(error));
	}

	// The first view, in view order, that passes the test; with a root: only those shown inside it (not a
	// pager's other page, a closed drawer or a collapsed panel).
	private static View first(View v, View root, Predicate<View> test) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		if (root != null && (v.getVisibility() != View.VISIBLE || at[0] >= root.getWidth() || at[0] + v.getWidth() <= 0
				|| at[1] >= root.getHeight() || at[1] + v.getHeight() <= 0))
			return null;
		View found = test.test(v) ? v : null;
		for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount() && found == null; i++)
			found = first(g.getChildAt(i), root, test);
		return found;
	}

	/** Clicks the view or the first clickable one around it, or the list row it is in. */
	private void click(View v, String what) {
		View c = v;
		while (c != null && !c.isClickable() && !(c.getParent() instanceof AdapterView<?> list && !(list instanceof AbsSpinner)))
			c = c.getParent() instanceof View parent ? parent : null;
		if (c == null || c.isClickable() && !c.isEnabled())
			throw new StepError(what + (c == null ? " does not take clicks" : " is not enabled"));
		if (c.isClickable())
			c.performClick();
		else if (c.getParent() instanceof AdapterView<?> l)
			l.performItemClick(c, l.getPositionForView(c), l.getItemIdAtPosition(l.getPositionForView(c)));
	}

	private void pick(View v, String value) throws Exception {
		if (v instanceof NumberPicker picker) {
			turn(picker, value);
			return;
		}
		if (v instanceof RatingBar bar) { // a touch on the middle of the last star wanted
			int stars = Integer.parseInt(value);
			if (stars < 1 || stars > bar.getNumStars())
				throw new StepError("no " + stars + " stars (1 to " + bar.getNumStars() + ")");
			int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
			float x = bar.getPaddingLeft() + width * (stars - 0.5f) / bar.getNumStars();
			touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
			return;
		}
		int position = Integer.parseInt(value);
		AdapterView<?> list = (AdapterView<?>) (v instanceof AdapterView ? v : first(v, null, AbsListView.class::isInstance));
		if (v instanceof AutoCompleteTextView t && t.isPopupShowing())
			((ListPopupWindow) field(AutoCompleteTextView.class, "mPopup", t)).performItemClick(position);
		else if (list == null || position < 0 || position >= list.getCount())
			throw new StepError(list == null ? "no list or suggestions" : "no item " + position + " (" + list.getCount() + " items)");
		else if (list instanceof AbsSpinner spinner)
			spinner.setSelection(position);
		else {
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position,
					list.getItemIdAtPosition(position));
		}
	}

	/** Turns the number picker to the value that it shows as the text, as a swipe does: its listener hears of it. */
	private static void turn(NumberPicker picker, String value) throws ReflectiveOperationException {
		String[] names = picker.getDisplayedValues();
		for (int i = picker.getMinValue(); i <= picker.getMaxValue(); i++) {
			String shown = names != null ? names[i - picker.getMinValue()] : String.valueOf(i);
			if (shown.equalsIgnoreCase(value)
					|| shown.matches("\\d+") && value.matches("\\d+") && Integer.parseInt(shown) == Integer.parseInt(value)) {
				Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
				set.setAccessible(true);
				set.invoke(picker, i, true);
				return;
			}
		}
		throw new StepError("no " + value + " on this picker");
	}

	/** A finger's touch on the view: down at (x, y), moving to (toX, toY) and held there a second, then up. */
	private static void touch(View v, float x, float y, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		int moves = x == toX && y == toY ? 0 : 10;
		for (int i = 0; i <= moves + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float share = Math.min(i, moves) / (float) Math.max(moves, 1);
			MotionEvent event = MotionEvent.obtain(down, down + (i > moves && moves > 0 ? 1000 : i * 10), action,
					x + (toX - x) * share, y + (toY - y) * share, 0);
			v.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Chooses an item of the window's options menu (the action bar's), as a touch on it does. */
	private void menu(String name) throws Exception {
		Method panel = top().getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(top().getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Menu menu = state == null ? null : (Menu) field(state.getClass(), "menu", state);
		int id = id(name);
		MenuItem item = menu == null ? null : id != 0 && menu.findItem(id) != null ? menu.findItem(id) : titled(menu, name);
		if (item == null && id == android.R.id.home)
			shadowOf(top()).clickMenuItem(id);
		else if (item == null || !item.isVisible() || !item.isEnabled())
			throw new StepError("no menu item " + name);
		else
			menu.performIdentifierAction(item.getItemId(), 0);
	}

	private static MenuItem titled(Menu menu, String title) {
		MenuItem found = null;
		for (int i = 0; i < menu.size() && found == null; i++) {
			MenuItem item = menu.getItem(i);
			found = title.equalsIgnoreCase(String.valueOf(item.getTitle())) ? item
					: item.hasSubMenu() ? titled(item.getSubMenu(), title) : null;
		}
		return found;
	}

	/** The activity and its title, then each window's visible texts, with their app ids. */
	private void screen() {
		System.out.println("  == " + top().getClass().getSimpleName() + ": " + top().getTitle());
		for (View w : windows()) {
			if (w != top().getWindow().getDecorView())
				System.out.println(w.getClass().getSimpleName().equals("DecorView") ? "  -- dialog" : "  -- popup");
			first(w, w, v -> {
				String s = text(v);
				if (v instanceof TextView t && t.getTransformationMethod() instanceof PasswordTransformationMethod)
					s = s.replaceAll(".", "\u2022");
				if (v instanceof TextView t && s.isEmpty() && t.getHint() != null)
					s = "(" + t.getHint() + ")";
				if (v instanceof CompoundButton b)
					s = (b.isChecked() ? "[x] " : "[ ] ") + s;
				if (!s.isBlank())
					System.out.println("    " + s
							+ (v.getId() >>> 24 == 0x7f ? "  #" + v.getResources().getResourceEntryName(v.getId()) : "")
							+ (v.isEnabled() ? "" : "  (disabled)"));
				return false;
			});
			first(w, null, v -> { // a web view draws nothing here, and has no size
				if (v instanceof WebView web && web.isShown() && web.getUrl() != null)
					System.out.println("    (web page " + web.getUrl() + ")");
				return false;
			});
		}
	}
}
