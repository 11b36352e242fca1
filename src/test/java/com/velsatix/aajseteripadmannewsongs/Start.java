package com.velsatix.aajseteripadmannewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (no test: it asserts nothing and stays out of the test run).
 * It launches the launcher screen as Android would, runs the steps given in -Dsteps (comma
 * separated: tap:ROW, long:ROW:CONTEXT_MENU_ENTRY, click:VIEW_ID, menu:MENU_ID, wait:MILLISECONDS, rotate), then prints what the
 * screen shows and writes a picture of it to target/screen.png.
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
		ActivityController<Audio234447> controller = host.launch(null);
		for (String step : System.getProperty("steps", "").split(","))
		{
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
					screen.findViewById(id(screen, part[1])).performClick();
					break;
				case "menu":
					shadowOf(screen).clickMenuItem(id(screen, part[1]));
					break;
				case "wait":
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(part[1])));
					break;
				case "rotate":
					final Bundle state = new Bundle();
					controller.saveInstanceState(state).pause().stop().destroy();
					controller = host.launch(state);
					break;
				default:
					continue;
			}
			host.deliver();
			System.out.println("after " + step + ": " + panel(controller.get()));
		}
		print(controller.get());
	}

	private static int id(final Audio234447 screen, final String name)
	{
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	private static String text(final View parent, final int id)
	{
		final View view = parent.findViewById(id);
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
			final RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
			if (holder == null) continue;
			System.out.println("row " + i + (holder.itemView.isSelected() ? " (current)" : "") + ": " + text(holder.itemView, R.id.row_title) + " | " + text(holder.itemView, R.id.row_description));
		}
		System.out.println("panel: " + panel(screen));
		System.out.println("shuffle: " + screen.getSharedPreferences("com.velsatix.aajseteripadmannewsongs.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL") + ", repeat: " + screen.getSharedPreferences("com.velsatix.aajseteripadmannewsongs.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + dump(dialog.getWindow().getDecorView()));
		final Intent started = shadowOf(screen).getNextStartedActivity();
		if (started != null) System.out.println("started: " + started.getAction() + " " + started.getType() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
		final View root = screen.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
	}

	/** The texts a dialog shows, in order. */
	private static String dump(final View view)
	{
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText().toString().replace("\n\n", "\n").replace('\n', '/') + " ";
		String texts = "";
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts += dump(((android.view.ViewGroup) view).getChildAt(i));
		return texts;
	}
}
