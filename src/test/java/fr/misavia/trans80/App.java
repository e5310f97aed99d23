package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.BlackListManager;
import fr.misavia.trans80.model.PeriodManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Drives the app as its user and the phone do: starts it from the launcher with the stub servers
 * behind the HTTP proxy, waits for the screens, taps views.
 */
final class App {

	private App() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher intent and returns the splash screen. */
	static CacheLoaderActivity startSplash() throws Exception {
		StubServer.start();
		// Tasks of an earlier test finish before this app starts.
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(30, TimeUnit.SECONDS);
		// A new app process: its singletons start empty.
		ReflectionHelpers.setStaticField(PeriodManager.class, "instance", null);
		ReflectionHelpers.setStaticField(BlackListManager.class, "instance", null);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertNotNull(launch);
		Class<?> activity = Class.forName(launch.getComponent().getClassName());
		return (CacheLoaderActivity) Robolectric.buildActivity(activity.asSubclass(CacheLoaderActivity.class), launch).setup().get();
	}

	/** Waits the splash out and shows the MainActivity it starts. */
	static MainActivity waitForMain(CacheLoaderActivity splash) {
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return main;
	}

	static MainActivity launch() throws Exception {
		return waitForMain(startSplash());
	}

	/** Runs what the main thread has to do, with background threads going on for real. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** The fragment on top of the content frame. */
	static Fragment top(FragmentActivity activity) {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
		idleUntil(() -> type.isInstance(top(activity)));
		return (T) top(activity);
	}

	static <T extends View> T view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	static String text(Fragment fragment, int id) {
		return ((TextView) view(fragment, id)).getText().toString();
	}

	static void click(Fragment fragment, int id) {
		View v = view(fragment, id);
		v.performClick();
		idle();
	}

	/** Taps the drawer's section. */
	static void section(MainActivity main, int position) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(position);
		idle();
	}

	/** Taps the row of a list. */
	static void tapRow(Fragment fragment, int listId, int position) {
		ListView list = view(fragment, listId);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** The first line of each row of a list. */
	static List<String> rows(Fragment fragment, int listId, int textId) {
		ListView list = view(fragment, listId);
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return rows;
	}

	/** Lets the screen draw frames for a second, which runs its animations. */
	static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(canvas);
		}
	}

	/** Types in a search field, which first takes the focus. */
	static void type(Fragment fragment, int id, String text) {
		EditText edit = view(fragment, id);
		edit.requestFocus();
		edit.setText(text);
		idle();
	}

	/** Picks a day in the date picker the date button opened (month from 1). */
	static void pickDate(FragmentActivity activity, int year, int month, int day) {
		idle();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A view of the action bar's buttons. */
	static <T extends View> T bar(Activity activity, int id) {
		idleUntil(() -> activity.getWindow().getDecorView().findViewById(id) != null);
		return activity.getWindow().getDecorView().findViewById(id);
	}

	/** Ticks the bar's favourite box, shown unticked. */
	static void tickFavourite(Activity activity) {
		CheckBox favourite = bar(activity, R.id.action_pref);
		assertEquals(View.VISIBLE, favourite.getVisibility());
		assertFalse(favourite.isChecked());
		favourite.performClick();
		idle();
		assertTrue(favourite.isChecked());
	}
}
