/*
 * Lets the user pick a prefecture and one of its areas for the one-day weather card, then hands
 * both choices back to the calling activity. onCreate fills the prefecture spinner from
 * OneDayWeatherCard.ODW_PREF_TO_STRING and restores the selections passed in. It then fills the
 * region spinner from prefectureToRegion for that prefecture. Once the window has focus, a
 * listener refills the region list whenever the prefecture changes. onOkButtonClick returns both
 * spinner positions, so the case order in prefectureToRegion has to follow ODW_PREF_TO_STRING's
 * order.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * 今日の天気カードのプリファレンス画面
 */
public class OneDayWeatherPreference extends BasePreference {

    /**
     * Its positions follow ODW_PREF_TO_STRING, and the selected position is both the key passed to
     * prefectureToRegion and the value saved as arg_odw_pref.
     */
    private Spinner spPrefecture;
    /**
     * Holds the names for the current prefecture only; the adapter created in onCreate is kept and
     * refilled in place by the prefecture listener.
     */
    private Spinner spRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_one_day_weather);

        spPrefecture = findViewById(R.id.spinner_Prefecture);
        spRegion = findViewById(R.id.spinner_Region);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < OneDayWeatherCard.ODW_PREF_TO_STRING.length; ++i) {
            adapter.add(OneDayWeatherCard.ODW_PREF_TO_STRING[i]);
        }
        spPrefecture.setAdapter(adapter);

        // アダプタ（地方）の生成
        final int defaultPref = OneDayWeatherCard.ODW_PREF_TOKYO; // 東京
        final int defaultRegion = 0; // 東京の選択肢のうち先頭

        Intent intent = getIntent();
        int pref = intent.getIntExtra("arg_odw_pref", defaultPref);
        spPrefecture.setSelection(pref);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        // The list is built from the same pref that was selected above, so the range check below
        // measures the saved region against the right length.
        String[] regionOf = prefectureToRegion(pref);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < regionOf.length; ++i) {
            adapter.add(regionOf[i]);
        }
        spRegion.setAdapter(adapter);

        // Example: a saved region of 3 for a prefecture whose list has two names fails the check
        // below and falls back to 0, the first name.
        int region = intent.getIntExtra("arg_odw_region", defaultRegion);
        // 保存してあったプリファレンスの "region" 値が有効か調べる
        if (region >= regionOf.length){
            // 有効値ではないのでデフォルト値を設定する
            region = defaultRegion;
        }
        spRegion.setSelection(region);
    }

    /**
     * The listener is attached here rather than in onCreate so the selection restored there does
     * not run it, which would refill the list and reset the restored region to 0. Each call
     * replaces the previous listener with a new one.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // スピナーの変更リスナ設定
        spPrefecture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // 都道府県の変更を通知する。
                // 地方スピナーのリストを変更する。
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) spRegion.getAdapter();
                // The list is cleared before refilling so the previous prefecture's names do not
                // remain ahead of the new ones.
                adapter.clear();
                String[] regionOf = prefectureToRegion(position);
                for (int i = 0; i < regionOf.length; ++i) {
                    adapter.add(regionOf[i]);
                }
                // A region picked for the earlier prefecture may be out of range for the new list,
                // so the first name is chosen after every change.
                spRegion.setSelection(0);
                adapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing
            }
        });
    }

    /**
     * Both values are returned as list positions, so reordering either list changes the meaning of
     * settings already saved. The card type and RESULT_FIRST_USER identify this screen's result
     * to the caller.
     */
    public void onOkButtonClick(View view) {
        // 設定画面→メイン画面に変更内容を伝えるIntentの設定

        Intent intent = new Intent();
        intent.putExtra("arg_card_type", Card.TYPE_ONE_DAY_WEATHER);
        // Both positions are zero-based, matching the indexes onCreate reads back from
        // arg_odw_pref and arg_odw_region on the next launch.
        intent.putExtra("arg_odw_pref", (spPrefecture.getSelectedItemPosition()));
        intent.putExtra("arg_odw_region", (spRegion.getSelectedItemPosition()));
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Maps a prefecture position to its ordered area names, and the saved arg_odw_region is an
     * index into this array. Lists range from one name (positions 26 and 36) to sixteen (position
     * 0). A position outside 0 to 46 gets the one-element default, so the region spinner then has
     * a single item and 0 is its only valid index.
     */
    static String[] prefectureToRegion(int position) {
        // The default is a one-element array rather than an empty one, so the region spinner
        // always has an item at index 0 for setSelection.
        String[] regionStr = {""};

        switch (position) {
            case 0: regionStr = new String[]{"宗谷地方", "上川地方", "留萌地方", "網走地方", "北見地方", "紋別地方", "根室地方", "釧路地方", "十勝地方", "胆振地方", "日高地方", "石狩地方", "空知地方", "後志地方", "渡島地方", "檜山地方"}; break;
            case 1: regionStr = new String[]{"津軽", "下北", "三八上北"}; break;
            case 2: regionStr = new String[]{"内陸", "沿岸北部", "沿岸南部"}; break;
            case 3: regionStr = new String[]{"東部", "西部"}; break;
            case 4: regionStr = new String[]{"沿岸", "内陸"}; break;
            case 5: regionStr = new String[]{"村山", "置賜", "庄内", "最上"}; break;
            case 6: regionStr = new String[]{"中通り", "浜通り", "会津"}; break;
            case 7: regionStr = new String[]{"北部", "南部"}; break;
            case 8: regionStr = new String[]{"南部", "北部"}; break;
            case 9: regionStr = new String[]{"南部", "北部"}; break;
            case 10: regionStr = new String[]{"南部", "北部", "秩父地方"}; break;
            case 11: regionStr = new String[]{"北西部", "北東部", "南部"}; break;
            case 12: regionStr = new String[]{"東京地方", "伊豆諸島北部", "伊豆諸島南部", "小笠原諸島"}; break;
            case 13: regionStr = new String[]{"東部", "西部"}; break;
            case 14: regionStr = new String[]{"下越", "中越", "上越", "佐渡"}; break;
            case 15: regionStr = new String[]{"東部", "西部"}; break;
            case 16: regionStr = new String[]{"加賀", "能登"}; break;
            case 17: regionStr = new String[]{"嶺北", "嶺南"}; break;
            case 18: regionStr = new String[]{"中・西部", "東部・富士五湖"}; break;
            case 19: regionStr = new String[]{"北部", "中部", "南部"}; break;
            case 20: regionStr = new String[]{"美濃地方", "飛騨地方"}; break;
            case 21: regionStr = new String[]{"中部", "伊豆", "東部", "西部"}; break;
            case 22: regionStr = new String[]{"西部", "東部"}; break;
            case 23: regionStr = new String[]{"北中部", "南部"}; break;
            case 24: regionStr = new String[]{"南部", "北部"}; break;
            case 25: regionStr = new String[]{"南部", "北部"}; break;
            case 26: regionStr = new String[]{"大阪府"}; break;
            case 27: regionStr = new String[]{"南部", "北部"}; break;
            case 28: regionStr = new String[]{"北部", "南部"}; break;
            case 29: regionStr = new String[]{"北部", "南部"}; break;
            case 30: regionStr = new String[]{"東部", "中・西部"}; break;
            case 31: regionStr = new String[]{"東部", "西部", "隠岐"}; break;
            case 32: regionStr = new String[]{"南部", "北部"}; break;
            case 33: regionStr = new String[]{"南部", "北部"}; break;
            case 34: regionStr = new String[]{"西部", "中部", "東部", "北部"}; break;
            case 35: regionStr = new String[]{"北部", "南部"}; break;
            case 36: regionStr = new String[]{"香川県"}; break;
            case 37: regionStr = new String[]{"中予", "東予", "南予"}; break;
            case 38: regionStr = new String[]{"中部", "東部", "西部"}; break;
            case 39: regionStr = new String[]{"福岡地方", "北九州地方", "筑豊地方", "筑後地方"}; break;
            case 40: regionStr = new String[]{"南部", "北部"}; break;
            case 41: regionStr = new String[]{"南部", "北部", "壱岐・対馬", "五島"}; break;
            case 42: regionStr = new String[]{"熊本地方", "阿蘇地方", "天草・芦北地方", "球磨地方"}; break;
            case 43: regionStr = new String[]{"中部", "北部", "西部", "南部"}; break;
            case 44: regionStr = new String[]{"南部平野部", "北部平野部", "南部山沿い", "北部山沿い"}; break;
            case 45: regionStr = new String[]{"薩摩地方", "大隅地方", "種子島・屋久島地方", "奄美地方"}; break;
            case 46: regionStr = new String[]{"本島中南部", "本島北部", "久米島", "大東島地方", "宮古島地方", "石垣島地方", "与那国島地方"}; break;
        }

        return regionStr;
    }
}
