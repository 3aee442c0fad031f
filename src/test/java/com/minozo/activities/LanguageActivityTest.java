/*
 * Checks the language screen end to end: it opens with the device's language selected, a tap on a
 * row's button moves the selection, and Done stores the choice, applies its locale, clears the
 * first-time flag and opens login. A second screen built from the same preferences shows that the
 * stored language wins over the device's.
 */
package com.minozo.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.minozo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

	/**
	 * Concatenates the names of every selected language, so one selection yields its name, none
	 * yields an empty string, and two would yield both names run together and fail the equality
	 * checks.
	 */
	private static String selected(LanguageActivity a) {
		String names = "";
		for (LanguageActivity.Language l : a.listLanguages)
			names += l.isSelected() ? l.getName() : "";
		return names;
	}

	@Test
	public void doneStoresTheChosenLanguageAppliesItAndOpensLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		LanguageActivity a = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		assertEquals("English", selected(a)); // the device's language
		ListView list = a.lvLanguage;
		// Index 2 is the third visible row; rows exist here only because setup() has laid the list
		// out.
		list.getChildAt(2).findViewById(R.id.row_language_btn).performClick();
		assertEquals("Japanese", selected(a));
		a.btnDone.performClick();

		assertEquals("Japanese", prefs.getString("LanguageName", ""));
		assertEquals("ja", prefs.getString("LanguageCode", ""));
		assertFalse(prefs.getBoolean("IsFirstTime", true));
		assertEquals("ja", a.getResources().getConfiguration().locale.getLanguage());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the stored language is the one selected next time
		assertEquals("Japanese", selected(Robolectric.buildActivity(LanguageActivity.class).setup().get()));
	}
}
