/*
 * First-run setup screen: the user picks a prefecture from a spinner and one of up to four region
 * radio buttons. On OK, Back or the Home/Up item, that choice is turned into default card layouts
 * and notification settings in the "preference" SharedPreferences. onCreate fills the spinner and
 * labels the radio buttons for the default prefecture; once the window has focus, changing the
 * spinner relabels the buttons and rechecks the first one. writeDefaultPrefs runs three card-list
 * writers and a notification writer, all reading the current spinner position and radio state, so
 * the views must be set up in onCreate before any of them runs.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.util.ArrayList;

/*
 * FirstTimePreferenceActivity
 */
public class FirstTimePreference extends BasePreference {
	/**
	 * Position in this spinner is the prefecture index used by every writer below, both as a
	 * Card.PREFECTURE_TO_STRING index and as a key into the per-card lookup tables.
	 */
	private Spinner spPrefecture;
	/**
	 * The four region choices; only the first is never hidden by setRadioButtonText, and which one
	 * is checked decides the region index written out.
	 */
	private RadioButton rbRegion1;
	private RadioButton rbRegion2;
	private RadioButton rbRegion3;
	private RadioButton rbRegion4;

	// デフォルト設定
	private static final int DEFAULT_PREFECTURE = Card.PREFECTURE_TOKYO; // 東京

	//
	// 初回起動時
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preset result the caller receives when the activity closes, since none of the exits
		// below call setResult again.
		setResult(RESULT_FIRST_USER, null);

		// レイアウト設定
		setContentView(R.layout.preference_first_time);
		spPrefecture = findViewById(R.id.spinner_Prefecture);
		rbRegion1 = findViewById(R.id.radioButton_Region1);
		rbRegion2 = findViewById(R.id.radioButton_Region2);
		rbRegion3 = findViewById(R.id.radioButton_Region3);
		rbRegion4 = findViewById(R.id.radioButton_Region4);

		// Entries are added in array order, so adapter position i is prefecture index i.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < Card.PREFECTURE_TO_STRING.length; i++) {
			adapter.add(Card.PREFECTURE_TO_STRING[i]);
		}
		spPrefecture.setAdapter(adapter);

		// デフォルトを選択
		spPrefecture.setSelection(DEFAULT_PREFECTURE);

		// Labels the radio buttons for the preselected prefecture here, because no item listener
		// exists yet to do it.
		setRadioButtonText(DEFAULT_PREFECTURE);
	}

	// フォーカス取得後にスピナーのリスナーを設定する
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Attached here rather than in onCreate, so the default selection made in onCreate happens
		// with no listener; every focus gain installs a fresh listener in place of the previous
		// one.
		spPrefecture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setRadioButtonText(position);
				// A new prefecture has a different region list, so the choice resets to the first
				// button, the one setRadioButtonText never hides.
				rbRegion1.setChecked(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	//
	// System/HomeButton押下
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home/Up saves the defaults and closes but, unlike Back and OK, does not schedule the
		// daily alarm; the item is still passed to the superclass afterwards.
		case android.R.id.home:
			// 戻る、ホーム
			writeDefaultPrefs();
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	//
	// Backキー押下
	//
	@Override
	public void onBackPressed() {
		// Prefs are committed before the alarm is scheduled and before super.onBackPressed
		// finishes the activity.
		writeDefaultPrefs();
		App app = (App) getApplication();
		app.setDailyAlarm(); // アラームを設定する
		super.onBackPressed();
	}

	/*
	 * OKボタン押下
	 */
	@Override
	public void onOkButtonClick(View view) {
		writeDefaultPrefs();
		App app = (App) getApplication();
		app.setDailyAlarm(); // アラームを設定する
		finish();
	}

	// Default Prefsを書き込む
	private void writeDefaultPrefs() {
		// Writes JSON card lists under pref_key_card_list0, 1 and 2, then the notification keys,
		// each writer with its own synchronous commit.
		writeDefaultPref0();
		writeDefaultPref1();
		writeDefaultPref2();
		writeNotificationPref();
	}

	/*
	 * デフォルト設定
	 */
	protected void writeDefaultPref0() {
		// The spinner position doubles as the prefecture index passed to
		// OneDayWeatherCard.getODWPR.
		int prefecture = spPrefecture.getSelectedItemPosition();
		ArrayList<Card.Preference> cardPrefs = new ArrayList<Card.Preference>();

		// Let's write prefs.
		int region = 0;
		// The radio choice becomes a 0-based region index: with the third button checked, region
		// is 2; with none checked, it stays 0.
		if (rbRegion1.isChecked()) {
			region = 0;
		} else if (rbRegion2.isChecked()) {
			region = 1;
		} else if (rbRegion3.isChecked()) {
			region = 2;
		} else if (rbRegion4.isChecked()) {
			region = 3;
		}

		// OneDayWeatherCard
		int[] odwpr = OneDayWeatherCard.getODWPR(prefecture, region);
		// Element 0 of the returned array is shared by every one-day card and each later element
		// is one region, so the loop starts at 1: {p, a, b} yields two cards, both with
		// arg_odw_pref p and regions a and b; a one-element array yields none.
		for (int i = 1; i < odwpr.length; i++) {
			Card.Preference cp = new Card.Preference();
			cp.intMap.put("arg_card_type", Card.TYPE_ONE_DAY_WEATHER);
			cp.intMap.put("arg_odw_pref", odwpr[0]);
			cp.intMap.put("arg_odw_region", odwpr[i]);
			cardPrefs.add(cp);
		}

		// OneWeekWeatherCard
		Card.Preference cp = new Card.Preference();
		cp.intMap.put("arg_card_type", Card.TYPE_ONE_WEEK_WEATHER);
		cp.intMap.put("arg_prefecture", prefecture);
		// The one-week card stores all four radio states rather than a single region index.
		cp.booleanMap.put("arg_region1", rbRegion1.isChecked());
		cp.booleanMap.put("arg_region2", rbRegion2.isChecked());
		cp.booleanMap.put("arg_region3", rbRegion3.isChecked());
		cp.booleanMap.put("arg_region4", rbRegion4.isChecked());
		cardPrefs.add(cp);

		// GaikyoCard
		Card.Preference cp2 = new Card.Preference();
		cp2.intMap.put("arg_card_type", Card.TYPE_GAIKYO);
		cp2.intMap.put("arg_prefecture", prefecture);
		cardPrefs.add(cp2);

		// Gson化
		SharedPreferences prefs = getSharedPreferences("preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Gson turns the list into a JSON array with one object per card in insertion order, which
		// is the stored card order.
		String json = new Gson().toJson(cardPrefs);
		editor.putString("pref_key_card_list0", json);
		editor.commit();
	}

	/**
	 * Second card list: an optional Tokyo Amesh card first, then nationwide and regional Amedas
	 * rain charts and Nowcast rain and thunder charts, so it holds 4 or 5 entries. Regional
	 * entries map the prefecture index through each card's PREFECTURE_TO_REGION table, so the
	 * spinner position must be a valid index there.
	 */
	protected void writeDefaultPref1() {
		int prefecture = spPrefecture.getSelectedItemPosition();
		ArrayList<Card.Preference> cardPrefs = new ArrayList<Card.Preference>();

		// 東京アメッシュ
		if(TokyoAmeshCard.isCovered(prefecture)) {
			Card.Preference cp5 = new Card.Preference();
			cp5.intMap.put("arg_card_type", Card.TYPE_TOKYO_AMESH);
			cardPrefs.add(cp5);
		}

		// アメダスチャート（全国）
		Card.Preference cp0 = new Card.Preference();
		cp0.intMap.put("arg_card_type", Card.TYPE_AMEDAS);
		cp0.intMap.put("arg_chart_type", AmedasCard.CHART_TYPE_RAIN);
		cp0.intMap.put("arg_region", AmedasCard.REGION_ZENKOKU);
		cardPrefs.add(cp0);

		// アメダスチャート（地域）
		Card.Preference cp1 = new Card.Preference();
		cp1.intMap.put("arg_card_type", Card.TYPE_AMEDAS);
		cp1.intMap.put("arg_chart_type", AmedasCard.CHART_TYPE_RAIN);
		cp1.intMap.put("arg_region", AmedasCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp1);

		// ナウキャスト（降水）
		Card.Preference cp2 = new Card.Preference();
		cp2.intMap.put("arg_card_type", Card.TYPE_NOWCAST);
		cp2.intMap.put("arg_chart_type", NowcastCard.CHART_TYPE_RAIN);
		cp2.intMap.put("arg_region",
				NowcastCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp2);

		// ナウキャスト（雷）
		Card.Preference cp3 = new Card.Preference();
		cp3.intMap.put("arg_card_type", Card.TYPE_NOWCAST);
		cp3.intMap.put("arg_chart_type", NowcastCard.CHART_TYPE_THUNDER);
		cp3.intMap.put("arg_region",
				NowcastCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp3);

		// Gson化
		SharedPreferences prefs = getSharedPreferences("preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String json = new Gson().toJson(cardPrefs);
		editor.putString("pref_key_card_list1", json);
		editor.commit();
	}

	/**
	 * Third card list: a pressure card first, only when SensorCard.isSupported accepts this
	 * device, then typhoon and regional Amedas temperature, wind and snow charts, giving 4 or 5
	 * entries.
	 */
	protected void writeDefaultPref2() {
		int prefecture = spPrefecture.getSelectedItemPosition();
		ArrayList<Card.Preference> cardPrefs = new ArrayList<Card.Preference>();

		// 気圧
		if (SensorCard.isSupported(this)) {
			Card.Preference cp3 = new Card.Preference();
			cp3.intMap.put("arg_card_type", Card.TYPE_SENSOR);
			cp3.intMap.put("arg_pressure_unit", SensorCard.PRESSURE_UNIT_ATM);
			cardPrefs.add(cp3);
		}

		// 台風
		Card.Preference cp4 = new Card.Preference();
		cp4.intMap.put("arg_card_type", Card.TYPE_TYPHOON);
		cardPrefs.add(cp4);

		// アメダスチャート（気温）
		Card.Preference cp0 = new Card.Preference();
		cp0.intMap.put("arg_card_type", Card.TYPE_AMEDAS);
		cp0.intMap.put("arg_chart_type", AmedasCard.CHART_TYPE_TEMP);
		cp0.intMap.put("arg_region", AmedasCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp0);

		// アメダスチャート（風）
		Card.Preference cp1 = new Card.Preference();
		cp1.intMap.put("arg_card_type", Card.TYPE_AMEDAS);
		cp1.intMap.put("arg_chart_type", AmedasCard.CHART_TYPE_WIND);
		cp1.intMap.put("arg_region", AmedasCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp1);

		// アメダスチャート（積雪）
		Card.Preference cp2 = new Card.Preference();
		cp2.intMap.put("arg_card_type", Card.TYPE_AMEDAS);
		cp2.intMap.put("arg_chart_type", AmedasCard.CHART_TYPE_SNOW);
		cp2.intMap.put("arg_region", AmedasCard.PREFECTURE_TO_REGION[prefecture]);
		cardPrefs.add(cp2);

		// Gson化
		SharedPreferences prefs = getSharedPreferences("preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String json = new Gson().toJson(cardPrefs);
		editor.putString("pref_key_card_list2", json);
		editor.commit();
	}

	// 通知設定
	private void writeNotificationPref() {
		// Turns notifications on for the chosen prefecture with fixed defaults: the night time
		// setting and a value of 40 under the percent key.
		SharedPreferences prefs = getSharedPreferences("preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_notification", true);
		editor.putInt("pref_key_prefecture", spPrefecture.getSelectedItemPosition());
		// Unlike writeDefaultPref0, this region is 1-based, so the third button stores 3; with no
		// button checked, the region key is left as it was.
		if (rbRegion1.isChecked()) {
			editor.putInt("pref_key_notification_region", 1);
		} else if (rbRegion2.isChecked()) {
			editor.putInt("pref_key_notification_region", 2);
		} else if (rbRegion3.isChecked()) {
			editor.putInt("pref_key_notification_region", 3);
		} else if (rbRegion4.isChecked()) {
			editor.putInt("pref_key_notification_region", 4);
		}
		editor.putInt("pref_key_notificatino_time", NotificationPreference.NOTIFICATION_TIME_NIGHT);
		editor.putInt("pref_key_notification_percent", 40);
		editor.commit();
	}

	/*
	 * RadioButtonテキスト変更
	 */
	protected void setRadioButtonText(int prefecture) {
		// Expects a four-element array. region[0] always labels the visible first button, and each
		// later button is set GONE when its label is the empty string, so a prefecture with two
		// regions shows only buttons 1 and 2.
		String region[] = OneWeekWeatherPreference.prefectureToRegion(prefecture);
		rbRegion1.setText(region[0]);
		rbRegion2.setText(region[1]);
		rbRegion3.setText(region[2]);
		rbRegion4.setText(region[3]);
		if (!region[1].equals("")) {
			rbRegion2.setVisibility(View.VISIBLE);
		} else {
			rbRegion2.setVisibility(View.GONE);
		}
		if (!region[2].equals("")) {
			rbRegion3.setVisibility(View.VISIBLE);
		} else {
			rbRegion3.setVisibility(View.GONE);
		}
		if (!region[3].equals("")) {
			rbRegion4.setVisibility(View.VISIBLE);
		} else {
			rbRegion4.setVisibility(View.GONE);
		}
	}
}
