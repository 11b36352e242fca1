/*
 * Runs the app by hand under Robolectric with native graphics. It sets the media length from
 * -Dmedia.ms (4000 ms when unset), mounts storage, launches the screen through AppHost and then
 * plays the -Dsteps steps one at a time, calling host.deliver() and printing the control panel
 * after each. At the end print() reports the title, the visible rows, the panel, the stored modes,
 * the default sounds, the latest toast, the open dialog and any started activity, and draws the
 * window into target/screen.png. Because rotate replaces the controller, each step reads the
 * screen afresh through controller.get().
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start under Robolectric (no test: it asserts nothing and stays out of the test run).
 * It launches the launcher screen as Android would, runs the steps given in -Dsteps (comma
 * separated: tap:ROW, long:ROW:CONTEXT_MENU_ENTRY, click:VIEW_ID, menu:MENU_ID, wait:MILLISECONDS, rotate, allow, deny,
 * button:ok, button:cancel, seek:MILLISECONDS), then prints what the screen shows and the default sounds the app set, and
 * writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		final AppHost host = new AppHost();
		AppHost.mediaOfLength(Integer.getInteger("media.ms", 4000));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio234447> controller = host.launch(null);
		// For example, -Dsteps=tap:1,wait:2000 taps row 1 and then waits 2000 ms; with no
		// property, the split yields one empty step, which reaches default and is skipped.
		for (String step : System.getProperty("steps", "").split(","))
		{
			// A step's name and arguments are split on colons, so long:0:Share yields three parts;
			// a step without its argument throws ArrayIndexOutOfBoundsException.
			final String[] part = step.trim().split(":");
			final Audio234447 screen = controller.get();
			switch (part[0])
			{
				case "tap":
					AppHost.row(screen, Integer.parseInt(part[1])).performClick();
					break;
				case "long":
					host.chooseFromRowMenu(screen, Integer.parseInt(part[1]), part[2]);
					break;
				case "click":
					// click and menu take an id's resource name, such as click:next, which id()
					// turns into a number.
					screen.findViewById(id(screen, part[1])).performClick();
					break;
				case "menu":
					shadowOf(screen).clickMenuItem(id(screen, part[1]));
					break;
				case "wait":
					// Moves the main looper's clock forward by the given milliseconds and runs
					// whatever falls due.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(part[1])));
					// Work on its own thread (a track info fetch) comes back before the wait ends.
					while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
						Thread.sleep(10);
					break;
				case "allow":
				case "deny":
					answer(screen, "allow".equals(part[0]));
					break;
				case "button":
					// button1 is the dialog's positive button and button2 its negative one.
					ShadowDialog.getLatestDialog().findViewById("ok".equals(part[1]) ? android.R.id.button1 : android.R.id.button2).performClick();
					break;
				case "seek":
					final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
					final SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
					// Seeking is skipped while the bar is disabled or has no listener.
					if (!bar.isEnabled() || finger == null) break;
					// Played as a user drag: touch start, a change marked as coming from the user,
					// touch end.
					finger.onStartTrackingTouch(bar);
					finger.onProgressChanged(bar, Integer.parseInt(part[1]), true);
					finger.onStopTrackingTouch(bar);
					break;
				case "rotate":
					final Bundle state = new Bundle();
					// The state is saved before the destroy, and the new launch gets the bundle,
					// much as a rotation would.
					controller.saveInstanceState(state).pause().stop().destroy();
					controller = host.launch(state);
					break;
				default:
					// continue skips both deliver() and the print, so an unknown step leaves no
					// output.
					continue;
			}
			host.deliver();
			System.out.println("after " + step + ": " + panel(controller.get()));
		}
		print(controller.get());
	}

	/** Answers what Android asks the screen for: its storage permission request, or the write-settings screen it opened. */
	private static void answer(final Audio234447 screen, final boolean allow)
	{
		final ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// Nothing has been asked, so there is nothing to answer.
		if (asked == null) return;
		// The same start also sits in the plain started-activity list; taking it off keeps print()
		// from reporting it as started.
		shadowOf(screen).getNextStartedActivity();
		if ("android.settings.action.MANAGE_WRITE_SETTINGS".equals(asked.intent.getAction()))
		{
			if (allow)
				shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
			// The settings screen always answers RESULT_CANCELED; only the app-op mode tells the
			// screen whether the right was given.
			shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		final String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		final int[] results = new int[names.length];
		// Every requested permission gets the same answer.
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// The grant or denial is also recorded on the application, so later permission checks
		// agree with the result.
		if (allow) shadowOf(screen.getApplication()).grantPermissions(names);
		else shadowOf(screen.getApplication()).denyPermissions(names);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	private static int id(final Audio234447 screen, final String name)
	{
		// Returns 0 when the package has no id of that name.
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	private static String text(final View parent, final int id)
	{
		final View view = parent.findViewById(id);
		// Empty for a view that is hidden or shows no text.
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	/** The control panel's texts and which of play and pause it shows. */
	private static String panel(final Audio234447 screen)
	{
		final View root = screen.getWindow().getDecorView();
		return text(root, R.id.track_title) + " | " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total) + " | " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause shown" : "play shown");
	}

	private static void print(final Audio234447 screen) throws Exception
	{
		System.out.println("title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		final int rows = recycler.getAdapter() != null ? recycler.getAdapter().getItemCount() : 0;
		for (int i = 0; i < rows; i++)
		{
			// Null for a row that has not been laid out, and that row is skipped.
			final RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
			if (holder == null) continue;
			System.out.println("row " + i + (holder.itemView.isSelected() ? " (current)" : "") + ": " + text(holder.itemView, R.id.row_title) + " | " + text(holder.itemView, R.id.row_description));
		}
		System.out.println("panel: " + panel(screen));
		// SEQUENTIAL and OFF are printed when nothing has been stored.
		System.out.println("shuffle: " + screen.getSharedPreferences("com.velsatix.aajseteripadmannewsongs.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL") + ", repeat: " + screen.getSharedPreferences("com.velsatix.aajseteripadmannewsongs.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
		final String[] sounds = {"ringtone", "notification sound", "alarm sound"};
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++)
		{
			final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
			// A type the app never set has no URI and prints nothing.
			if (sound == null) continue;
			try (Cursor row = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null))
			{
				if (row != null && row.moveToFirst()) System.out.println(sounds[i] + ": " + row.getString(0));
			}
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + dump(dialog.getWindow().getDecorView()));
		final Intent started = shadowOf(screen).getNextStartedActivity();
		if (started != null) System.out.println("started: " + started.getAction() + " " + started.getType() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
		final View root = screen.getWindow().getDecorView();
		// The picture has the size of the window's decor view.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
	}

	/** The texts a dialog shows, in order. */
	private static String dump(final View view)
	{
		// Hidden views add nothing; in a text, a double line break becomes one, each line break
		// becomes '/', and every text ends with a space.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText().toString().replace("\n\n", "\n").replace('\n', '/') + " ";
		String texts = "";
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts += dump(((android.view.ViewGroup) view).getChildAt(i));
		return texts;
	}
}
