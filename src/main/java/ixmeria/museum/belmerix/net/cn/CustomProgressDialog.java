package ixmeria.museum.belmerix.net.cn;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The loading dialog: a spinning image over the loading text, drawn in the CustomProgressDialog
 * style. The image spins only while the dialog is shown.
 */
public class CustomProgressDialog extends Dialog {

	private ImageView imageView;

	public CustomProgressDialog(Context cxt, int theme) {
		super(cxt, theme);
	}

	/**
	 * @param cxt an Activity, since the dialog needs its window
	 * @return the dialog, not yet shown
	 */
	public static CustomProgressDialog createDialog(Context cxt) {
		CustomProgressDialog prgBar = new CustomProgressDialog(cxt, R.style.CustomProgressDialog);
		prgBar.setContentView(R.layout.progress_dialog_loading);
		prgBar.getWindow().getAttributes().gravity = Gravity.CENTER;
		prgBar.setCanceledOnTouchOutside(false);
		prgBar.imageView = (ImageView) prgBar.findViewById(R.id.imageView);
		prgBar.imageView.setImageResource(R.drawable.loading);
		TextView txt = (TextView) prgBar.findViewById(R.id.txt);
		txt.setText(R.string.dialog_loading);
		return prgBar;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One turn a second around the image's centre, at constant speed, until the dialog goes.
		Animation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		spin.setDuration(1000);
		spin.setRepeatCount(Animation.INFINITE);
		spin.setInterpolator(new LinearInterpolator());
		imageView.startAnimation(spin);
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageView.clearAnimation();
	}
}
