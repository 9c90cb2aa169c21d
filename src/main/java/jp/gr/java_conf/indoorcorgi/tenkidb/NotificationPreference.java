/*
 * Lets the user edit the daily notification settings: an on/off box, a prefecture, one of up to
 * four regions of that prefecture, a morning or night time, and a 30, 40 or 50 percent choice.
 * onCreate builds the views and calls readPref to fill them from the private "preference" store.
 * The OK button calls writePref, then the application's setDailyAlarm, then closes. The spinner
 * listener is attached later, in onWindowFocusChanged, and from then on each prefecture change
 * relabels the region buttons and selects the first one.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

public class NotificationPreference extends BasePreference
{
    /**
     * Name of the SharedPreferences file that readPref and writePref both use; the key strings
     * below are the stored names, so changing any of them leaves values saved under the old name
     * unread.
     */
    final static String PREFNAME = "preference";
    final static String PREFKEY_NOTIFICATION = "pref_key_notification";
    final static String PREFKEY_NOTIFICATION_PREFECTURE = "pref_key_prefecture";
    final static String PREFKEY_NOTIFICATION_REGION = "pref_key_notification_region";
    final static String PREFKEY_NOTIFICATION_TIME = "pref_key_notificatino_time";
    final static String PREFKEY_NOTIFICATION_PERCENT = "pref_key_notification_percent";

    /**
     * Stored values of the time key; the switch in readPref matches exactly these two, so they
     * must stay distinct and unchanged.
     */
    final static int NOTIFICATION_TIME_NIGHT = 1;
    final static int NOTIFICATION_TIME_MORNING = 2;

    private Spinner spPrefecture;
    private RadioButton rbRegion1;
    private RadioButton rbRegion2;
    private RadioButton rbRegion3;
    private RadioButton rbRegion4;
    private RadioButton rbTimeMorning;
    private RadioButton rbTimeNight;
    private CheckBox cbNotification;
    private RadioButton rbPercent30;
    private RadioButton rbPercent40;
    private RadioButton rbPercent50;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_notification);

        spPrefecture = findViewById(R.id.spinner_Prefecture);
        rbRegion1 = findViewById(R.id.radioButton_Region1);
        rbRegion2 = findViewById(R.id.radioButton_Region2);
        rbRegion3 = findViewById(R.id.radioButton_Region3);
        rbRegion4 = findViewById(R.id.radioButton_Region4);
        rbTimeMorning = findViewById(R.id.radioButton_TimeMorning);
        rbTimeNight = findViewById(R.id.radioButton_TimeNight);
        cbNotification = findViewById(R.id.checkBox_Notification);
        rbPercent30 = findViewById(R.id.radioButton_Percent30);
        rbPercent40 = findViewById(R.id.radioButton_Percent40);
        rbPercent50 = findViewById(R.id.radioButton_Percent50);

        // Spinnerに都道府県を選択肢として入れる
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Items are added in array order, so a spinner position equals the index into
        // OneWeekWeatherCard.PREFECTURE_TO_STRING, and that position is what gets stored and
        // passed to setRadioButtonText.
        for (int i = 0; i < OneWeekWeatherCard.PREFECTURE_TO_STRING.length; ++i)
            adapter.add(OneWeekWeatherCard.PREFECTURE_TO_STRING[i]);
        spPrefecture.setAdapter(adapter);

        // Must come after setAdapter so that setSelection in readPref has items to select.
        readPref();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // onCreate()内で設定すると初回起動時にonItemSelected()が呼ばれるので
        // Activity起動時に呼ばれる可能性が低いonWindowFocusChanged()を使う
        spPrefecture.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // 都道府県の選択を変更したとき
                        // 地方ラジオボタンの文字列を変更
                        setRadioButtonText(position);

                        // 地方は先頭を選択する
                        rbRegion1.setChecked(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
    }

    @Override
    public void onOkButtonClick(View view)
    {
        // 書き込み
        writePref();

        // アラームセット
        ((App)getApplication()).setDailyAlarm();

        // 終了
        finish();
    }

    // 選択した都道府県に合わせて地方ラジオボタンの文字列を変える
    protected void setRadioButtonText(int prefecture)
    {
        // 都道府県の種類を取得
        String[] strRegionArray = OneWeekWeatherPreference.prefectureToRegion(prefecture);

        // 文字列を変更
        rbRegion1.setText(strRegionArray[0]);
        // The array from prefectureToRegion must have at least four entries or these calls throw;
        // an empty entry marks a slot with no region.
        rbRegion2.setText(strRegionArray[1]);
        rbRegion3.setText(strRegionArray[2]);
        rbRegion4.setText(strRegionArray[3]);

        // 項目数が変わっても良いように項目を隠す/再表示
        if (strRegionArray[1].equals(""))
            rbRegion2.setVisibility(View.GONE);
        else
            rbRegion2.setVisibility(View.VISIBLE);

        // For example, two names followed by two empty strings leave buttons 1 and 2 shown and
        // hide 3 and 4; button 1 is never hidden.
        if (strRegionArray[2].equals(""))
            rbRegion3.setVisibility(View.GONE);
        else
            rbRegion3.setVisibility(View.VISIBLE);

        if (strRegionArray[3].equals(""))
            rbRegion4.setVisibility(View.GONE);
        else
            rbRegion4.setVisibility(View.VISIBLE);
    }

    private void writePref()
    {
        // 即時書き込み
        SharedPreferences sharedPref =
                getSharedPreferences(PREFNAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREFKEY_NOTIFICATION, cbNotification.isChecked());
        // Stores the spinner position, the same prefecture index that readPref restores with
        // setSelection.
        editor.putInt(PREFKEY_NOTIFICATION_PREFECTURE, spPrefecture.getSelectedItemPosition());

        // Regions are stored as 1 to 4 by button, matching the switch in readPref; if no region
        // button is checked the key is not written and the earlier stored value stays.
        if (rbRegion1.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_REGION, 1);
        } else if (rbRegion2.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_REGION, 2);
        } else if (rbRegion3.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_REGION, 3);
        } else if (rbRegion4.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_REGION, 4);
        }

        // If neither time button is checked the time key keeps its stored value; the percent key
        // below behaves the same way.
        if (rbTimeMorning.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_TIME, NOTIFICATION_TIME_MORNING);
        } else if (rbTimeNight.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_TIME, NOTIFICATION_TIME_NIGHT);
        }

        if (rbPercent30.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_PERCENT, 30);
        } else if (rbPercent40.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_PERCENT, 40);
        } else if (rbPercent50.isChecked()) {
            editor.putInt(PREFKEY_NOTIFICATION_PERCENT, 50);
        }

        // commit writes synchronously, so the values are stored before onOkButtonClick goes on to
        // set the alarm.
        editor.commit();
    }

    private void readPref()
    {
        SharedPreferences sharedPref =
                getSharedPreferences(PREFNAME, MODE_PRIVATE);
        // Defaults when a key is missing: notification on, Tokyo, first region, night, 40 percent.
        cbNotification.setChecked(sharedPref
                .getBoolean(PREFKEY_NOTIFICATION, true));
        int prefecture = sharedPref.getInt(PREFKEY_NOTIFICATION_PREFECTURE, Card.PREFECTURE_TOKYO);
        // The labels are set directly after the selection because the spinner listener that would
        // otherwise update them is not attached yet.
        spPrefecture.setSelection(prefecture);
        setRadioButtonText(prefecture);
        // A stored value outside 1 to 4 matches no case and leaves every region button unchecked;
        // the time and percent switches behave the same.
        switch (sharedPref.getInt(PREFKEY_NOTIFICATION_REGION, 1)) {
            case 1:
                rbRegion1.setChecked(true);
                break;
            case 2:
                rbRegion2.setChecked(true);
                break;
            case 3:
                rbRegion3.setChecked(true);
                break;
            case 4:
                rbRegion4.setChecked(true);
                break;
        }
        switch (sharedPref.getInt(PREFKEY_NOTIFICATION_TIME, NOTIFICATION_TIME_NIGHT)) {
            case NOTIFICATION_TIME_NIGHT:
                rbTimeNight.setChecked(true);
                break;
            case NOTIFICATION_TIME_MORNING:
                rbTimeMorning.setChecked(true);
                break;
        }
        switch (sharedPref.getInt(PREFKEY_NOTIFICATION_PERCENT, 40)) {
            case 30:
                rbPercent30.setChecked(true);
                break;
            case 40:
                rbPercent40.setChecked(true);
                break;
            case 50:
                rbPercent50.setChecked(true);
                break;
        }
    }
}
