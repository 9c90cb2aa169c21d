/*
 * Shows the latest reading of the device's pressure sensor, in hPa or atmospheres. The constructor
 * registers one listener on the first pressure sensor listed. Each sensor event stores the value
 * and a Tokyo-zone timestamp. Only the first event asks the card listener to redraw; refresh and
 * refreshTimely trigger later redraws. bindView formats the stored value, and the chosen unit is
 * carried through Preference under ARG_PRESSURE_UNIT.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SensorCard extends Card {
	static final String ARG_PRESSURE_UNIT = "arg_pressure_unit";
	
	static final int PRESSURE_UNIT_HPA = 0;
	static final int PRESSURE_UNIT_ATM = 1;
	/**
	 * Entries are in the same order as the PRESSURE_UNIT constants, so a unit value is also its
	 * index here; SensorPreference relies on this to fill its spinner.
	 */
	static final String[] PRESSURE_UNIT_TO_STRING = {"hPa", "気圧"};

	protected Calendar calendar;
	
	protected int pressureUnit = PRESSURE_UNIT_HPA;
	protected float pressure = 0;
	
	protected SensorManager sensorManager;
	protected boolean supportSensor = false;
	protected boolean firstSensorChange = true;

	protected SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
				pressure = event.values[0];
				// The timestamp is set only together with the pressure, so bindView can read it
				// whenever pressure is non-zero.
				calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			}
			// The first reading triggers an immediate redraw so the card does not wait for the
			// next refresh; later readings update the fields silently.
			if (firstSensorChange) {
				firstSensorChange = false;
	            cardListener.onCardContentsChanged(instance);
			}
		}
	};
	
	SensorCard(Context context, CardListener cardListener) {
		super(context, cardListener);
		cardType = TYPE_SENSOR;
		loading = false;
		loadResult = true;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
		
		// Without a pressure sensor, supportSensor stays false and bindView shows the
		// not-supported message instead of a value.
		if (!sensorList.isEmpty()) {
			supportSensor = true;
			sensorManager.registerListener(sensorEventListener, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Runs the same sensor check as the constructor without building a card or registering a
	 * listener.
	 */
	static boolean isSupported(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
		return !sensorList.isEmpty();
	}

	@Override
	void bindView(CardListAdapter.ViewHolder viewHolder) {
		super.bindView(viewHolder);

		CardListAdapter.ViewHolderSensor viewHolderSensor = ((CardListAdapter.ViewHolderSensor)viewHolder);
		
		if (supportSensor) {
			// Zero means no reading has arrived yet, so the views keep whatever they already show.
			if (pressure != 0) {
				// Calendar.MONTH is zero-based, hence the +1, and minutes are padded to two
				// digits, so 9:05 shows as "9:05" rather than "9:5".
				viewHolderSensor.tvPressureLabel.setText((calendar.get(Calendar.MONTH)+1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " + 
	                    calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%1$02d", calendar.get(Calendar.MINUTE)) + "の気圧");

				if (pressureUnit == PRESSURE_UNIT_HPA) {
					// The int cast truncates, so a reading of 1013.9 shows as 1013.
					viewHolderSensor.tvPressureValue.setText("" + (int)pressure);
					viewHolderSensor.tvPressureUnit.setText("hPa");
				} else if (pressureUnit == PRESSURE_UNIT_ATM) {
					// One atmosphere is 1013.25 hPa, e.g. a reading of 1013 shows as "1.000".
					viewHolderSensor.tvPressureValue.setText("" + String.format("%.3f", pressure/1013.25));
					viewHolderSensor.tvPressureUnit.setText("気圧");
				}
			}
		} else {
			viewHolderSensor.tvPressureLabel.setText("お使いの端末は気圧計をサポートしていません");
			viewHolderSensor.tvPressureValue.setText("");
			viewHolderSensor.tvPressureUnit.setText("");
		}
	}

	@Override
	void dispose() {
        // Unregistering first stops further sensor events from changing this card after it is
        // disposed.
        sensorManager.unregisterListener(sensorEventListener);
        super.dispose();
	}
	
	@Override
	void refreshTimely() {
		refresh();
	}
	
	@Override
	void refresh() {
        cardListener.onCardContentsChanged(instance);
	}

	@Override
	String getTitle() {
		return "気圧センサー";
	}

	@Override
	Preference getPreference() {
		Preference data = super.getPreference();
		data.intMap.put(ARG_PRESSURE_UNIT, pressureUnit);
		return data;
	}

	@Override
	void setPreference(Preference data) {
		super.setPreference(data);
		// If the key is absent, the unit keeps its hPa default.
		if (data.intMap.containsKey(ARG_PRESSURE_UNIT)) {
			pressureUnit = data.intMap.get(ARG_PRESSURE_UNIT);
		}
	}
}
