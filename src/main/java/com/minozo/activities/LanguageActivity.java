/*
 * Lets the user pick the app language from a single-choice list built from the R.array.languages
 * string array. Each entry is split at ":" into a display name and a code. The saved LanguageName
 * and LanguageCode preferences, and on first run the device locale, decide which rows start
 * checked. Tapping a row's button checks only that language and records it. The done button
 * applies and saves the choice, clears the first-run flag, and opens the login screen, or the
 * settings screen when the FromWhere extra says so.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.utility.Util;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageActivity extends Activity implements View.OnClickListener {

	private static String TAG=LanguageActivity.class.getSimpleName();

	ListView lvLanguage;
	LanguageAdapter languageAdapter;

	ImageButton btnDone;

	String langCode="";

	ArrayList<Language> listLanguages=new ArrayList<Language>();
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	Intent intent=null;

	private String selectedLanguage="";
	private String selectedLanguageCode="";
	/**
	 * This initial true is only logged; initParameters replaces it with the stored IsFirstTime
	 * value before the list is built.
	 */
	boolean isFirstTime=true;
	private Locale localeDevice;

	String fromWhere;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		// initView must run first, because prepareLanguageList, called from initParameters, sets
		// the adapter on lvLanguage.
		initView();
		initParameters();
	}

	private void initParameters() {

		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		editor=preferences.edit();

		Log.i(TAG, "isFirstTime: "+isFirstTime);

		// screen that opened this one
		fromWhere=getIntent().getStringExtra("FromWhere");

		selectedLanguage=preferences.getString("LanguageName", "English");
		selectedLanguageCode=preferences.getString("LanguageCode", "en");
		// All three preferences are read before prepareLanguageList, which compares each entry
		// against them.
		isFirstTime=preferences.getBoolean("IsFirstTime", true);

		prepareLanguageList();
	}

	private void initView() {
		lvLanguage=(ListView)findViewById(R.id.activity_language_lv);

		btnDone=(ImageButton)findViewById(R.id.activity_language_btn_done);
		btnDone.setVisibility(View.VISIBLE);
		btnDone.setOnClickListener(this);
	}

	class LanguageViewHolder {
		public TextView tvLanguage;
		public Button btnSelect;

		public LanguageViewHolder(final View base) {
			tvLanguage=(TextView)base.findViewById(R.id.row_language_tv);
			btnSelect=(Button)base.findViewById(R.id.row_language_btn);
		}
	}

	class LanguageAdapter extends ArrayAdapter<Language> {

		LanguageAdapter(final Context context, final ArrayList<Language> list) {
			super(context, R.layout.row_language, R.id.row_language_tv, list);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// super.getView inflates row_language and puts the item's text into row_language_tv.
			// The holder is cached in the row's tag, so recycled rows skip findViewById.
			View row=super.getView(position, convertView, parent);
			LanguageViewHolder holder=(LanguageViewHolder)row.getTag();

			if (holder==null) {
				holder=new LanguageViewHolder(row);
				row.setTag(holder);
			}
			final Language language=getLanguage(position);

			holder.tvLanguage.setText(language.getName());
			holder.btnSelect.setBackgroundResource(language.isSelected() ? R.drawable.ic_checked_radio : R.drawable.ic_unchecked_radio);

			// A fresh listener is attached on every bind, capturing this position's language, so a
			// recycled row never keeps its previous item's listener.
			holder.btnSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Rows are matched by name. Tapping "French" sets French to selected and every
					// other entry to unselected, and also records French's name and code.
					for (Language languageS: listLanguages) {
						if (language.getName().equals(languageS.getName())) {
							languageS.setSelected(true);
							Log.i(TAG, "Selected language : "+language.getName());
							selectedLanguage=language.getName();
							selectedLanguageCode=language.getLanguageCode();
						} else {
							languageS.setSelected(false);
						}
					}

					// Rebinding all rows redraws each radio icon from the updated isSelected
					// flags.
					notifyDataSetChanged();
				}
			});

			return (row);
		}

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.activity_language_btn_done:
				// saving the language
				Util.setAppLanguage(selectedLanguage, this);
				editor.putString("LanguageName", selectedLanguage);
				editor.putString("LanguageCode", selectedLanguageCode);
				editor.putBoolean("IsFirstTime", false);
				editor.commit();

				Intent intent=new Intent(this, LoginActivity.class);
				// CLEAR_TOP finishes any activities above the target if it is already in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				if (fromWhere!=null) {
					// Only the exact value "SettingsActivity" redirects. A missing or different
					// extra leaves the login intent in place.
					if (fromWhere.equals("SettingsActivity")) {
						intent=new Intent(this, SettingsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				startActivity(intent);
				finish();
				break;

			default:
				break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private Language getLanguage(final int position) {
		// Valid only after prepareLanguageList has set languageAdapter. getView, its only caller,
		// runs only once the adapter is attached.
		return (languageAdapter.getItem(position));
	}

	class Language {
		String name="";
		String languageCode="";
		boolean isSelected=false;

		public Language() {
		}

		public String getName() {
			return name;
		}

		public void setName(final String name) {
			this.name=name;
		}

		public String getLanguageCode() {
			return languageCode;
		}

		public void setLanguageCode(final String languageCode) {
			this.languageCode=languageCode;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(final boolean isSelected) {
			this.isSelected=isSelected;
		}
	}

	void prepareLanguageList() {

		// Rebuilt from scratch on each call, so entries never accumulate.
		listLanguages=new ArrayList<LanguageActivity.Language>();

		localeDevice=getResources().getConfiguration().locale;

		Log.i(TAG, "displayLanguage : "+Locale.getDefault().getDisplayLanguage());
		Log.i(TAG, "Language : "+Locale.getDefault().getLanguage());
		Log.i(TAG, "localeDevice : "+localeDevice);

		String languages[]=getResources().getStringArray(R.array.languages);

		for (int i=0, noOfLanguages=languages.length; i<noOfLanguages; i++) {
			String strLang=languages[i];
			// Each entry needs a ":" followed by a code. "English:en" gives the name English and
			// the code en, while an entry without a colon throws on splitLang[1].
			String splitLang[]=strLang.split(":");
			Language language=new Language();
			language.setName(splitLang[0]);
			language.setLanguageCode(splitLang[1]);

			Log.i(TAG, "selectedLanguageCode : "+selectedLanguageCode);
			Log.i(TAG, "selectedLanguage : "+selectedLanguage);
			Log.i(TAG, "strLang : "+strLang);

			// On first run a substring match against the locale is enough: locale "fr_FR" contains
			// "fr". selectedLanguageCode is updated inside the loop, so later entries are compared
			// against the latest match. The last matching entry in array order supplies the final
			// name and code.
			if ((isFirstTime&&localeDevice.toString().contains(splitLang[1]))||selectedLanguageCode.equals(splitLang[1])) {
				language.setSelected(true);
				selectedLanguage=language.getName();
				selectedLanguageCode=language.getLanguageCode();
			}

			listLanguages.add(language);
		}

		// providing log information
		for (Language language: listLanguages) {
			Log.i(TAG, language.getName()+" : "+language.isSelected());
		}

		Log.i(TAG, "selectedLanguageCode : "+selectedLanguageCode);
		Log.i(TAG, "selectedLanguage : "+selectedLanguage);

		// The preselected language is applied as soon as the screen opens, before the done button
		// is pressed.
		Util.setAppLanguage(selectedLanguage, this);

		languageAdapter=new LanguageAdapter(this, listLanguages);
		lvLanguage.setAdapter(languageAdapter);

		languageAdapter.notifyDataSetChanged();
	}
}
