/*
 * Lets the user pick a nowcast card's chart type and region with two spinners. It starts from the
 * values passed in the intent extras and returns the choice as a result.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class NowcastPreference extends BasePreference
{
    private Spinner spChartType;
    private Spinner spRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_nowcast);

        spChartType = findViewById(R.id.spinner_ChartType);
        spRegion = findViewById(R.id.spinner_Region);

        // SpinnerArrayを設定
        ArrayAdapter<String> adapterChartType =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapterChartType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Items follow the NowcastCard arrays in order, so a spinner position equals the
        // CHART_TYPE_ or REGION_ constant it shows.
        for (int i = 0; i < NowcastCard.CHART_TYPE_TO_STRING.length; ++i)
            adapterChartType.add(NowcastCard.CHART_TYPE_TO_STRING[i]);
        spChartType.setAdapter(adapterChartType);

        ArrayAdapter<String> adapterRegion =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < NowcastCard.REGION_TO_STRING.length; ++i)
            adapterRegion.add(NowcastCard.REGION_TO_STRING[i]);
        spRegion.setAdapter(adapterRegion);

        // 現在の引数を設定
        Intent i = getIntent();
        // Missing extras fall back to rain and region 0.
        spChartType.setSelection(i.getIntExtra(NowcastCard.ARG_CHART_TYPE, NowcastCard.CHART_TYPE_RAIN));
        spRegion.setSelection(i.getIntExtra(NowcastCard.ARG_REGION, NowcastCard.REGION_ZENKOKU));
    }

    @Override
    public void onOkButtonClick(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("arg_card_type", Card.TYPE_NOWCAST);
        // Positions are returned unchanged, since they are already the constants that NowcastCard
        // stores in its Preference.
        intent.putExtra(NowcastCard.ARG_CHART_TYPE, spChartType.getSelectedItemPosition());
        intent.putExtra(NowcastCard.ARG_REGION, spRegion.getSelectedItemPosition());
        setResult(RESULT_FIRST_USER, intent);    // 第1引数は他の要因と区別する != 0にする
        finish();
    }
}
