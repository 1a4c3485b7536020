package ixmeria.museum.belmerix.net.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A clock: shows the time of day as HH:mm and sets it again at each new minute while the view
 * is attached to a window.
 */
public class TimeWidget extends TextView {

	private SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private boolean attached;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!attached) {
				return;
			}
			long now = System.currentTimeMillis();
			setText(format.format(new Date(now)));
			// Wake again just after the next whole minute.
			postDelayed(this, 60000 - now % 60000 + 50);
		}
	};

	public TimeWidget(Context context) {
		super(context);
	}

	public TimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		removeCallbacks(tick);
		tick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
