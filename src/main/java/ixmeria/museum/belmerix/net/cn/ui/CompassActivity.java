package ixmeria.museum.belmerix.net.cn.ui;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.compass.CompassView;

/**
 * 指南针
 * Shows the compass rows of the host place in extra "id": the orientation sensor turns
 * CompassView, and a tap while it shows a target opens that place's ExhibitActivity.
 */
public class CompassActivity extends UIActivity implements SensorEventListener {

	private FrameLayout fl;
	private CompassView compassView;
	private SensorManager sensorManager;
	private Sensor sensor;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);
		initParam();
		initUI();
	}

	private void initParam() {
		intent = getIntent();
		id = intent.getStringExtra("id");
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	private void initUI() {
		fl = (FrameLayout) findViewById(R.id.fl);
		compassView = new CompassView(cxt, sw, sh, db, bmCache, setSize, id);
		compassView.setOnClickListener(onClick);
		// Index 0 keeps the text above the dials.
		fl.addView(compassView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setTxt(R.id.txt_info, R.color.white, R.string.compass_info, -1, 30, -1, -2, Conf.FRAME_LAYOUT, true, 0, 20,
				0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	/**
	 * values[0] is the heading (0..360), values[1] the tilt that the rows' horizon is compared
	 * with, values[2] the rotation the shown picture turns by.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		compassView.setDegree(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getCount is -1 while no row matches, and 0 before the first draw.
			int target = compassView.getCount();
			if (target <= 0)
				return;
			c = db.rawQuery(
					"select chinese, english from place join translation on original = title where placeid = ?",
					new String[] { target + "" });
			// ExhibitActivity needs the title; it reads collect from the database itself.
			if (c.moveToFirst()) {
				intent = new Intent(cxt, ExhibitActivity.class);
				intent.putExtra("id", target + "");
				if (language.equals("chn"))
					intent.putExtra("title", GetSqlStr.getSqlName(c));
				else
					intent.putExtra("title", GetSqlStr.getSqlNameEn(c, "english"));
				startActivity(intent);
				overridePendingTransition();
			}
			c.close();
		}
	};
}
