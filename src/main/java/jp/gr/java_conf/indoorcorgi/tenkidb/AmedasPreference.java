/*
 * Settings screen for an AMeDAS card: two spinners are filled from AmedasCard's label arrays and
 * preselected from the launching intent's extras. On OK the chosen positions are returned under
 * the card's ARG_ keys with RESULT_FIRST_USER. Because the arrays follow the order of the card's
 * constants, a spinner position equals the constant's value.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

// アメダスの設定画面
public class AmedasPreference extends BasePreference {
    private Spinner spChartType, spRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_amedas);

        spChartType = this.findViewById(R.id.spinner_ChartType);
        spRegion = this.findViewById(R.id.spinner_Region);

        // チャートの種類
        ArrayAdapter<String> adapterChartType = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterChartType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i=0; i<AmedasCard.CHART_TYPE_TO_STRING.length; i++) {
            adapterChartType.add(AmedasCard.CHART_TYPE_TO_STRING[i]);
        }
        spChartType.setAdapter(adapterChartType);

        // 地域
        ArrayAdapter<String> adapterRegion = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i=0; i<AmedasCard.REGION_TO_STRING.length; i++) {
            adapterRegion.add(AmedasCard.REGION_TO_STRING[i]);
        }
        spRegion.setAdapter(adapterRegion);

        // 設定値の読み込み
        Intent intent = getIntent();
        // A missing extra selects position 0, the first entry (気温, 全国), not the card's own
        // defaults of rain and Kanto.
        spChartType.setSelection(intent.getIntExtra(AmedasCard.ARG_CHART_TYPE, 0));
        spRegion.setSelection(intent.getIntExtra(AmedasCard.ARG_REGION, 0));
    }

    @Override
    public void onOkButtonClick(View view) {
        Intent intent = new Intent();

        // 設定値をintentにセット
        intent.putExtra("arg_card_type", Card.TYPE_AMEDAS);
        // Positions are stored as the card's values. The card type above must match
        // AmedasCard.cardType.
        intent.putExtra(AmedasCard.ARG_CHART_TYPE, spChartType.getSelectedItemPosition());
        intent.putExtra(AmedasCard.ARG_REGION, spRegion.getSelectedItemPosition());
        // The caller recognises this result by RESULT_FIRST_USER rather than RESULT_OK.
        setResult(RESULT_FIRST_USER, intent);

        finish();
    }
}
