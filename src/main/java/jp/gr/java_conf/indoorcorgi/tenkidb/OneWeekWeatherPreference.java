/*
 * Lets the user pick a prefecture and up to four of its areas for the weekly weather card, then
 * returns the choices to the calling activity. The prefecture spinner lists
 * OneWeekWeatherCard.PREFECTURE_TO_STRING. setCheckBoxText labels the four check boxes from
 * prefectureToRegion and hides boxes two to four when their name is empty. Each prefecture change
 * checks all four boxes again, and onClickCheckBox_Region keeps the user from unchecking the last
 * checked visible box. onOkButtonClick sends the prefecture position and all four check states as
 * the activity result.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * 週間天気カードのプリファレンス画面
 */
public class OneWeekWeatherPreference extends BasePreference {

    /**
     * Its positions follow PREFECTURE_TO_STRING and are the indexes prefectureToRegion switches
     * on.
     */
    private Spinner spPrefecture;
    /**
     * setCheckBoxText changes only the text of this first box and never its visibility, unlike
     * boxes two to four.
     */
    private CheckBox cbRegion1;
    private CheckBox cbRegion2;
    private CheckBox cbRegion3;
    private CheckBox cbRegion4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_one_week_weather);

        // View設定の取得
        spPrefecture = findViewById(R.id.spinner_Prefecture);
        cbRegion1 = findViewById(R.id.radioButton_Region1);
        cbRegion2 = findViewById(R.id.radioButton_Region2);
        cbRegion3 = findViewById(R.id.radioButton_Region3);
        cbRegion4 = findViewById(R.id.radioButton_Region4);

        //   アダプタ（都道府県）の生成
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < OneWeekWeatherCard.PREFECTURE_TO_STRING.length; ++i) {
            adapter.add(OneWeekWeatherCard.PREFECTURE_TO_STRING[i]);
        }
        spPrefecture.setAdapter(adapter);

        // 設定画面を起動したIntentを取得
        Intent intent = getIntent();
        // 既定では東京が選択されているとする
        int pref = intent.getIntExtra("arg_prefecture", Card.PREFECTURE_TOKYO);
        spPrefecture.setSelection(pref);
        // Labels and visibility are set before the check states are restored. The restored states
        // are applied to hidden boxes as well, so a hidden box can still be checked.
        setCheckBoxText(pref);

        // チェック状態を復元する（既定はチェック有り）
        cbRegion1.setChecked(intent.getBooleanExtra("arg_region1", true));
        cbRegion2.setChecked(intent.getBooleanExtra("arg_region2", true));
        cbRegion3.setChecked(intent.getBooleanExtra("arg_region3", true));
        cbRegion4.setChecked(intent.getBooleanExtra("arg_region4", true));
    }

    /**
     * The listener is registered here rather than in onCreate so the selection restored there does
     * not run it and overwrite the saved check states with all checked. Each call installs a new
     * listener in place of the old one.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // スピナーの変更リスナ設定
        spPrefecture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // After relabelling, all four boxes are checked, hidden ones included, so a new
            // prefecture always starts with every area selected and never with none.
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // 地方を表す文字列配列をチェックボックスにセット
                setCheckBoxText(position);

                // 全てチェックにする
                cbRegion1.setChecked(true);
                cbRegion2.setChecked(true);
                cbRegion3.setChecked(true);
                cbRegion4.setChecked(true);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing
            }
        });
    }

    /**
     * All four flags are always sent, including those of hidden boxes. The card type marks this
     * screen's result.
     */
    public void onOkButtonClick(View view) {
        // 設定画面→メイン画面に変更内容を伝えるIntentの設定

        Intent intent = new Intent();
        intent.putExtra("arg_card_type", Card.TYPE_ONE_WEEK_WEATHER);
        intent.putExtra("arg_prefecture", spPrefecture.getSelectedItemPosition());
        // The flags follow box order, which is the order of names in prefectureToRegion, so
        // reordering an entry there changes which area a saved flag refers to.
        intent.putExtra("arg_region1", cbRegion1.isChecked());
        intent.putExtra("arg_region2", cbRegion2.isChecked());
        intent.putExtra("arg_region3", cbRegion3.isChecked());
        intent.putExtra("arg_region4", cbRegion4.isChecked());
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Runs as a click handler on the clicked box after the click has already toggled it. If that
     * click cleared the last checked visible box, the box is checked again. Example: with only box
     * 1 visible, unchecking it leaves isCheckBoxAllClear true, so box 1 cannot be unchecked. With
     * four visible boxes, any three can be cleared, but the last one stays checked.
     */
    public void onClickCheckBox_Region(View view) {
        if (isCheckBoxAllClear()) {
            // 全てのチェックボックスがチェック無しの場合、チェック不可にさせる。
            // cb?のVisibilityがVISIBLE以外の場合には、クリックした時点でIfの評価がTrueになっているが、
            // GONEの場合は変更時点で既にイベントが生じないため下記の条件判断の分岐に来ないので問題無い。
            ((CheckBox)view).setChecked(true);
        }
    }

    /**
     * 都道府県に紐付く地方の名称を文字列の配列で返す。
     * posはintで都道府県を特定するインデックス値
     */
    static String[] prefectureToRegion(int pos) {
        // Every case returns four names, so setCheckBoxText can read indexes 0 to 3 without a
        // length check, and an empty name marks a box to hide. Positions 51 and 52 share one
        // entry. Position 18 is the only one filling all four slots. Any position without a case
        // gets the default placeholder in box 1 alone.
        return switch (pos) {
            case 0 -> new String[]{"宗谷地方", "", "", ""};
            case 1 -> new String[]{"上川・留萌地方", "", "", ""};
            case 2 -> new String[]{"網走・北見・紋別地方", "", "", ""};
            case 3 -> new String[]{"釧路・根室・十勝地方", "", "", ""};
            case 4 -> new String[]{"胆振・日高地方", "", "", ""};
            case 5 -> new String[]{"石狩・空知・後志地方", "", "", ""};
            case 6 -> new String[]{"渡島・檜山地方", "", "", ""};
            case 7 -> new String[]{"津軽・下北", "三八上北", "", ""};
            case 8 -> new String[]{"秋田県", "", "", ""};
            case 9 -> new String[]{"内陸", "沿岸", "", ""};
            case 10 -> new String[]{"山形県", "", "", ""};
            case 11 -> new String[]{"東部", "西部", "", ""};
            case 12 -> new String[]{"中通り・浜通り", "会津", "", ""};
            case 13 -> new String[]{"茨城県", "", "", ""};
            case 14 -> new String[]{"群馬県", "", "", ""};
            case 15 -> new String[]{"栃木県", "", "", ""};
            case 16 -> new String[]{"埼玉県", "", "", ""};
            case 17 -> new String[]{"千葉県", "", "", ""};
            case 18 -> new String[]{"東京地方", "伊豆諸島北部", "伊豆諸島南部", "小笠原諸島"};
            case 19 -> new String[]{"神奈川県", "", "", ""};
            case 20 -> new String[]{"山梨県", "", "", ""};
            case 21 -> new String[]{"長野県", "", "", ""};
            case 22 -> new String[]{"新潟県", "", "", ""};
            case 23 -> new String[]{"富山県", "", "", ""};
            case 24 -> new String[]{"石川県", "", "", ""};
            case 25 -> new String[]{"福井県", "", "", ""};
            case 26 -> new String[]{"静岡県", "", "", ""};
            case 27 -> new String[]{"岐阜県", "", "", ""};
            case 28 -> new String[]{"愛知県", "", "", ""};
            case 29 -> new String[]{"三重県", "", "", ""};
            case 30 -> new String[]{"大阪府", "", "", ""};
            case 31 -> new String[]{"兵庫県", "", "", ""};
            case 32 -> new String[]{"南部", "北部", "", ""};
            case 33 -> new String[]{"滋賀県", "", "", ""};
            case 34 -> new String[]{"奈良県", "", "", ""};
            case 35 -> new String[]{"和歌山県", "", "", ""};
            case 36 -> new String[]{"島根県", "", "", ""};
            case 37 -> new String[]{"広島県", "", "", ""};
            case 38 -> new String[]{"鳥取県", "", "", ""};
            case 39 -> new String[]{"岡山県", "", "", ""};
            case 40 -> new String[]{"香川県", "", "", ""};
            case 41 -> new String[]{"愛媛県", "", "", ""};
            case 42 -> new String[]{"徳島県", "", "", ""};
            case 43 -> new String[]{"高知県", "", "", ""};
            case 44 -> new String[]{"山口県", "", "", ""};
            case 45 -> new String[]{"福岡県", "", "", ""};
            case 46 -> new String[]{"佐賀県", "", "", ""};
            case 47 -> new String[]{"長崎県", "", "", ""};
            case 48 -> new String[]{"熊本県", "", "", ""};
            case 49 -> new String[]{"大分県", "", "", ""};
            case 50 -> new String[]{"宮崎県", "", "", ""};
            case 51, 52 -> new String[]{"鹿児島県", "奄美地方", "", ""};
            case 53 -> new String[]{"沖縄本島地方", "", "", ""};
            case 54 -> new String[]{"大東島地方", "", "", ""};
            case 55 -> new String[]{"宮古島地方", "", "", ""};
            case 56 -> new String[]{"八重山地方", "", "", ""};
            default -> new String[]{"場所", "", "", ""};
        };
    }

    /**
     * 選択された都道府県に対応した地方名のチェックボックスを表示・非表示を変更する。
     */
    protected void setCheckBoxText(int prefecturePosition){
        // Example: position 7 yields two names, so boxes 1 and 2 show them and boxes 3 and 4
        // become GONE, taking no layout space. Hiding a box leaves its checked state as it was.
        String[] strArray = prefectureToRegion(prefecturePosition);
        cbRegion1.setText(strArray[0]);
        cbRegion2.setText(strArray[1]);
        cbRegion3.setText(strArray[2]);
        cbRegion4.setText(strArray[3]);

        if(!strArray[1].equals("")){
            cbRegion2.setVisibility(CheckBox.VISIBLE);
        }else{
            cbRegion2.setVisibility(CheckBox.GONE);
        }

        if(!strArray[2].equals("")){
            cbRegion3.setVisibility(CheckBox.VISIBLE);
        }else{
            cbRegion3.setVisibility(CheckBox.GONE);
        }

        if(!strArray[3].equals("")){
            cbRegion4.setVisibility(CheckBox.VISIBLE);
        }else{
            cbRegion4.setVisibility(CheckBox.GONE);
        }
    }

    /**
     * 全てのチェックボックスがチェック無しであるか判定する。
     * 表示中のチェックボックスが一つもチェックされていない場合にのみ True を返す。
     */
    protected boolean isCheckBoxAllClear(){
        // A checked box counts only while VISIBLE, so hidden boxes left checked by onCreate or the
        // prefecture listener do not keep a selection in force.
        if(cbRegion1.isChecked() && cbRegion1.getVisibility() == CheckBox.VISIBLE){
            return false;
        }
        if(cbRegion2.isChecked() && cbRegion2.getVisibility() == CheckBox.VISIBLE){
            return false;
        }
        if(cbRegion3.isChecked() && cbRegion3.getVisibility() == CheckBox.VISIBLE){
            return false;
        }
        if(cbRegion4.isChecked() && cbRegion4.getVisibility() == CheckBox.VISIBLE){
            return false;
        }
        return true;
    }
}
