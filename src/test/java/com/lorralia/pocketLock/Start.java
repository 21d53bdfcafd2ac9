/*
 * Launches MainActivity in Robolectric, then prints its title, each top-level preference title,
 * and the service and activity it started during setup.
 */
package com.lorralia.pocketLock;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric and prints its main screen: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start
{

	@Test
	public void start()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Expects a PreferenceFragment in the content view; a missing or different fragment throws
		// here.
		PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content)).getPreferenceScreen();
		System.out.println(activity.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			System.out.println("  " + screen.getPreference(i).getTitle());
		}
		// Each getNext call returns null when nothing was started, so both lines need setup to
		// have started a service and an activity.
		System.out.println("started: " + shadowOf(activity).getNextStartedService().getComponent().getClassName());
		System.out.println("asked: " + shadowOf(activity).getNextStartedActivity().getAction());
	}
}
