/*
 * Screen for choosing a sensor card's pressure unit. It lists the unit names from SensorCard in
 * index order and preselects the unit passed in the launching intent, falling back to hPa. On OK
 * it returns the card type and the chosen position with RESULT_FIRST_USER.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SensorPreference extends BasePreference {
    
    private Spinner spPressureUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preference_sensor);

        spPressureUnit = findViewById(R.id.spinner_PressureUnit);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Names are added in array order, so each spinner position equals its PRESSURE_UNIT
        // constant.
        for (int i = 0 ; i < SensorCard.PRESSURE_UNIT_TO_STRING.length ; i++) {
            adapter.add(SensorCard.PRESSURE_UNIT_TO_STRING[i]);
        }
        spPressureUnit.setAdapter(adapter);
        
        Intent intent = getIntent();
        spPressureUnit.setSelection(intent.getIntExtra(SensorCard.ARG_PRESSURE_UNIT, SensorCard.PRESSURE_UNIT_HPA));
    }

    @Override
    public void onOkButtonClick(View view) {
        Intent retData = new Intent();
        // The card type is the same value SensorCard sets as its cardType.
        retData.putExtra("arg_card_type", Card.TYPE_SENSOR);
        // For example, choosing the second entry returns 1, which is PRESSURE_UNIT_ATM.
        retData.putExtra(SensorCard.ARG_PRESSURE_UNIT, spPressureUnit.getSelectedItemPosition());
        setResult(RESULT_FIRST_USER, retData);
        finish();
    }
}
