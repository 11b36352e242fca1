/*
 * Covers setting a track as ringtone, notification or alarm sound from a row's context menu,
 * together with the steps before it. Those steps are the write-settings right, granted through the
 * system settings screen, and the storage permission request; the test then checks the MediaStore
 * row and default sound that result. launch() mounts external storage and starts the screen once,
 * and mayWriteSettings() and the app's granted permissions decide which steps appear. The helpers
 * play both user and Android: choose() long-presses a row and picks an item by group id, click()
 * presses a dialog button, and permissionResult() answers the pending permission request, each
 * followed by host.deliver().
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound through the screen (job 7), then its refusals and permission steps. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	private static final String		STORAGE		= Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String[]	STORAGE_ONLY	= {STORAGE};
	/**
	 * The group ids of the three sound items in a row's context menu; the screen also uses them as
	 * the request code of its storage request, as permissionResult() checks.
	 */
	private static final int		RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
	private final AppHost			host		= new AppHost();
	private Audio234447				screen;

	@Before
	public void launch()
	{
		// Storage is mounted by default; the refusal test unmounts it and mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = host.launch(null).get();
	}

	@Test
	public void trackBecomesTheNotificationSoundAfterBothPermissionSteps() throws Exception
	{
		// Without the write-settings right, the explanation dialog comes first.
		mayWriteSettings(false);
		choose(1, NOTIFICATION);
		assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is started for result with request code 50; its answer is delivered
		// only after the right is granted, as on return from the system settings.
		assertEquals(50, settings.requestCode);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		mayWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// After the settings step, only storage is requested.
		assertArrayEquals(STORAGE_ONLY, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(host.app).grantPermissions(STORAGE);
		permissionResult(NOTIFICATION, PackageManager.PERMISSION_GRANTED);

		// The default notification sound is a MediaStore row flagged as one, whose file in the public Notifications folder holds the track.
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
		// The service announces RINGTONE_SET by broadcast once the sound is set.
		assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
		try (Cursor row = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), new File(row.getString(0)).getParentFile());
			assertEquals("Evening Tune", row.getString(1));
			// Notification flag 1, alarm 0, pending 0: the row is flagged only for notifications
			// and is complete.
			assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(row.getInt(2), row.getInt(3), row.getInt(4)));
		}
		// The copy must match the second shipped asset byte for byte.
		try (InputStream asset = screen.getAssets().open("Audio234447/track2.ogg"); InputStream copy = screen.getContentResolver().openInputStream(sound))
		{
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		// Only the chosen sound type is changed.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Again, with both rights held: no dialog, and the copy's row is reused.
		choose(1, NOTIFICATION);
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		try (Cursor rows = screen.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.TITLE + "=?", new String[] {"Evening Tune"}, null))
		{
			assertEquals(1, rows.getCount());
		}
	}

	@Test
	public void refusalsShowTheirToastsAndStartNothing()
	{
		mayWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		// Row 3 is the live stream and is refused with a toast; choose() delivers, so the toast is
		// already shown.
		choose(3, NOTIFICATION);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
		// With storage unmounted, an ordinary track is refused as well.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, ALARM);
		assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The ringtone is offered on a phone; when telephony is gone by the time storage is granted, it is refused.
		shadowOf(host.app).denyPermissions(STORAGE);
		// Storage is denied, so choosing the ringtone starts a request; the phone type is cleared
		// before the answer, and the grant then ends in the refusal toast.
		choose(0, RINGTONE);
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		shadowOf(host.app).grantPermissions(STORAGE);
		permissionResult(RINGTONE, PackageManager.PERMISSION_GRANTED);
		assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		// Once the device has no phone type, the menu no longer offers the ringtone item.
		assertFalse(offers(0, RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void permissionStepsStopWhenRefusedAndExplainWhenAsked()
	{
		mayWriteSettings(false);
		choose(0, ALARM);
		// Cancel in the write-settings dialog starts nothing.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		choose(0, ALARM);
		click(AlertDialog.BUTTON_POSITIVE);
		// A cancelled settings screen stops the flow before storage is requested.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		mayWriteSettings(true);
		// With the rationale flag set, the explanation dialog comes first and the request only
		// follows its OK button.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(0, ALARM);
		assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
		assertNull(shadowOf(screen).getLastRequestedPermission());
		click(AlertDialog.BUTTON_POSITIVE);
		// A denied request sets no alarm sound.
		permissionResult(ALARM, PackageManager.PERMISSION_DENIED);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Asked again and granted: the first track becomes the alarm sound.
		choose(0, ALARM);
		click(AlertDialog.BUTTON_POSITIVE);
		shadowOf(host.app).grantPermissions(STORAGE);
		permissionResult(ALARM, PackageManager.PERMISSION_GRANTED);
		try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM), new String[] {MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			// The alarm copy is stored under the relative path Alarms/ with IS_ALARM set; all
			// three values are read as strings.
			assertEquals(Arrays.asList("Morning Tune", "1", "Alarms/"), Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
		}
	}

	/** Long-presses the row and picks the context menu item of the group (1 ringtone, 2 notification, 3 alarm). */
	private void choose(final int position, final int group)
	{
		final android.app.AlertDialog menu = contextMenu(position);
		final ListAdapter items = menu.getListView().getAdapter();
		// Items are matched by group id, not by position, because the ringtone item can be missing
		// from the menu.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getGroupId() == group)
			{
				shadowOf(menu).clickOnItem(i);
				host.deliver();
				return;
			}
		// Fails the test when the row offers no such item.
		fail("no menu item of group " + group);
	}

	private boolean offers(final int position, final int group)
	{
		final ListAdapter items = contextMenu(position).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getGroupId() == group) return true;
		return false;
	}

	private android.app.AlertDialog contextMenu(final int position)
	{
		// The long click must be handled, or the context menu never opens.
		assertTrue(AppHost.row(screen, position).performLongClick());
		AppHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void mayWriteSettings(final boolean allowed)
	{
		// MODE_ERRORED withholds the write-settings right, and MODE_ALLOWED grants it.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static String dialogMessage()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private void click(final int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.deliver();
	}

	/** Answers the screen's permission request as Android's permission screen would. */
	private void permissionResult(final int requestCode, final int result)
	{
		// The screen's request shows up as an activity started for result with the
		// REQUEST_PERMISSIONS action.
		final ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
		assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The answer carries the names and results in the extras Android's permission screen uses,
		// naming storage alone, as requested.
		final Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE_ONLY).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
		host.deliver();
	}

	private String lastBroadcast()
	{
		final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// The most recent broadcast; the call throws when nothing has been broadcast.
		return sent.get(sent.size() - 1).getAction();
	}
}
