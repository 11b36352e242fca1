/*
 * Keeps one live instance per service class, keyed by class name, and feeds the start requests
 * recorded by Robolectric's application shadow to those instances. Tests call launch or service
 * first, then deliver after each action. deliver idles the main looper before and after every
 * intent, so broadcasts sent by one step reach their receivers before the next check. Services
 * registered through bindable stay alive even after stopping themselves, so tests keep seeing the
 * same instance.
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part for the app under Robolectric, and no more: it creates each service once,
 * as the system would on its first start or bind, lets bindService reach the binder the service's
 * own onBind returns, hands every recorded startService intent to its service (onStartCommand; an
 * IntentService's work then runs on its own worker thread), and lets the main looper run so that
 * broadcasts arrive. A started service that stopped itself and is not bound is destroyed.
 */
final class AppHost
{
	/**
	 * The application that tests register receivers on and start services from.
	 */
	final Application				app			= RuntimeEnvironment.getApplication();
	/**
	 * An entry is removed when deliver destroys its service, so the next service() call creates a
	 * fresh instance.
	 */
	private final Map<String, Service>	running		= new HashMap<>();
	/**
	 * Names of services made bindable; deliver never destroys these.
	 */
	private final Set<String>		bound		= new HashSet<>();
	/**
	 * This counter is shared by all services, so each onStartCommand gets a distinct, increasing
	 * start id, and the first delivered intent gets 1.
	 */
	private int						startId;

	/** The running instance of a service, created the way Android creates it. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type)
	{
		Service service = running.get(type.getName());
		if (service == null)
		{
			// create() runs onCreate once. Later calls reuse the stored instance without running
			// it again.
			service = Robolectric.buildService(type).create().get();
			running.put(type.getName(), service);
		}
		// The cast holds because the map key is the name of the class the instance was built from.
		return (T) service;
	}

	/** Lets bindService reach the service: Robolectric is handed the binder of its own onBind. */
	void bindable(final Class<? extends Service> type)
	{
		final Service service = service(type);
		// The binder comes from the same instance that service() returns, so an activity that
		// binds talks to the object the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
		bound.add(type.getName());
	}

	/** Plays every MediaPlayer data source as a track of the given length. */
	static void mediaOfLength(final int milliseconds)
	{
		// The second MediaInfo argument is a preparation delay of 0, so every source is ready as
		// soon as it is prepared.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	/** Starts the launcher screen with AudioService bindable, then delivers what it started. */
	ActivityController<Audio234447> launch(final Bundle savedState)
	{
		// This must come before setup, because the activity binds during its lifecycle calls and
		// needs the binder registered already.
		bindable(AudioService.class);
		final ActivityController<Audio234447> controller = Robolectric.buildActivity(Audio234447.class);
		// setup drives the activity through its lifecycle up to visible; the bundle variant also
		// restores saved state.
		if (savedState == null) controller.setup();
		else controller.setup(savedState);
		// Hands over the start requests the screen made while setting up, such as playlist
		// loading.
		deliver();
		return controller;
	}

	/** Hands each recorded startService intent to its service until none is left. */
	void deliver()
	{
		// Idling first lets already posted work run, and that work may add further start requests.
		idle();
		// The loop asks for the next recorded intent again after each pass, so intents started
		// while handling an earlier one are delivered too.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			try
			{
				// The intent needs an explicit component; its class name picks, or creates, the
				// instance.
				final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, ++startId);
				// An IntentService only queues the intent on its worker looper, so that looper is
				// drained before anything is checked.
				if (service instanceof IntentService) waitForWorker((IntentService) service);
				// A second idle lets broadcasts sent by the handled work arrive.
				idle();
				// As on Android, a service that called stopSelf is destroyed only if nothing is
				// bound to it.
				if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass().getName()))
				{
					running.remove(service.getClass().getName());
					service.onDestroy();
				}
			}
			catch (ReflectiveOperationException e)
			{
				// An unknown class name or a failed reflective look-up fails the test outright.
				throw new IllegalStateException(e);
			}
		}
	}

	/** A playlist row of the screen, scrolled into view and laid out so that it shows the list's state. */
	static View row(final Audio234447 screen, final int position)
	{
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		// Idling runs the scroll that scrollToPosition posts. The explicit layout then binds a
		// view holder for the position, so the row reflects the current list state.
		idle();
		recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks the entry from the context menu the window shows. */
	boolean chooseFromRowMenu(final Audio234447 screen, final int position, final String entry)
	{
		row(screen, position).performLongClick();
		// The long press shows its context menu as the latest dialog; the entries are matched by
		// their text.
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (entry.equals(entries.getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
				return true;
			}
		}
		// Returns false when no entry has that text; the menu stays open.
		return false;
	}

	/** Lets the main looper run what is due, broadcasts included. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the IntentService's worker thread has handled what it was given. */
	private static void waitForWorker(final IntentService service) throws ReflectiveOperationException
	{
		// The worker looper is read from IntentService's field by reflection. Idling its shadow
		// returns once the queued intents have been handled.
		final Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		shadowOf((Looper) field.get(service)).idle();
	}
}
