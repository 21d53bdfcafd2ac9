/*
 * Inflates the advanced preference screen from its XML resource when the fragment is created, and
 * keeps the screen's context in a field.
 */
package com.lorralia.pocketLock;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.xiaomu.pocketLock.R;

public class AdvancedPrefsFragment extends PreferenceFragment
{

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.advanced_prefs);
		context = getPreferenceScreen().getContext();

	}
}
