// Plain stand-in for the outside AR image recognition engine behind cn.net.belmerix.ar
// .EasyARActivity, which cannot be had. Its own small API, written from what the app's AR screens
// need: register target pictures under a key (the targets of CreateARFile's targets.json or of a
// CreateXML file), feed camera frames, get back the key of the best-matching target.
// Matching compares 16x16 grey thumbnails by normalised correlation (1 = same picture): for every
// target, the largest centred crop of the frame with the target's shape and its 9/10 to 4/10, each
// also taken as turned by 90, 180 and 270 degrees (the camera's frames are usually turned against
// the screen).
package arengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageMatcher {
	private static final int SIZE = 16;
	private static final float[] CROPS = { 1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f };
	// Target pictures are decoded at most about this wide and high.
	private static final int TARGET_SIDE = 256;

	// Reads one grey value (0-255) of a frame.
	private interface Grey {
		int at(int x, int y);
	}

	private final float mThreshold;
	private final Map<String, float[]> mTargets = new LinkedHashMap<String, float[]>();
	// Width / height of each target picture.
	private final Map<String, Float> mAspects = new HashMap<String, Float>();
	private volatile boolean mRunning;

	/** threshold: the least correlation (up to 1) that counts as recognised, e.g. 0.8. */
	public ImageMatcher(float threshold) {
		mThreshold = threshold;
	}

	/** Registers (or replaces) a target. A picture of one flat colour cannot be matched. */
	public synchronized void addTarget(String key, Bitmap image) {
		float[] thumb = thumbnail(bitmapGrey(image), 0, 0, image.getWidth(), image.getHeight());
		if (thumb != null) {
			mTargets.put(key, thumb);
			mAspects.put(key, (float) image.getWidth() / image.getHeight());
		}
	}

	/** Registers a target from a picture file; false when the file cannot be decoded. */
	public boolean addTarget(String key, String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return false;
		int sample = 1;
		while (options.outWidth / sample > 2 * TARGET_SIDE || options.outHeight / sample > 2 * TARGET_SIDE)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap image = BitmapFactory.decodeFile(imagePath, options);
		if (image == null)
			return false;
		addTarget(key, image);
		image.recycle();
		return true;
	}

	public synchronized int getTargetCount() {
		return mTargets.size();
	}

	public void start() {
		mRunning = true;
	}

	/** While stopped, frames are not looked at and match gives null. */
	public void stop() {
		mRunning = false;
	}

	/** Matches a camera preview frame in NV21 (its first width*height bytes are the grey plane). */
	public String match(final byte[] nv21, final int width, int height) {
		if (!mRunning || nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height)
			return null;
		return bestMatch(new Grey() {
			@Override
			public int at(int x, int y) {
				return nv21[y * width + x] & 0xff;
			}
		}, width, height);
	}

	/** Matches a frame given as a picture. */
	public String match(Bitmap frame) {
		if (!mRunning || frame == null)
			return null;
		return bestMatch(bitmapGrey(frame), frame.getWidth(), frame.getHeight());
	}

	private static Grey bitmapGrey(Bitmap bitmap) {
		final int w = bitmap.getWidth();
		final int[] pixels = new int[w * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
		return new Grey() {
			@Override
			public int at(int x, int y) {
				int c = pixels[y * w + x];
				return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
			}
		};
	}

	private synchronized String bestMatch(Grey grey, int width, int height) {
		String bestKey = null;
		float best = mThreshold;
		// Frame thumbnails by crop rectangle, shared by targets of the same shape.
		Map<String, float[]> thumbs = new HashMap<String, float[]>();
		for (Map.Entry<String, float[]> target : mTargets.entrySet()) {
			float aspect = mAspects.get(target.getKey());
			for (int turn = 0; turn < 4; turn++) {
				// A target turned a quarter shows in the frame with the inverse shape.
				float a = turn % 2 == 0 ? aspect : 1 / aspect;
				for (float crop : CROPS) {
					int w, h;
					if ((float) width / height > a) {
						h = Math.max(1, (int) (height * crop));
						w = Math.max(1, Math.min(width, (int) (h * a)));
					} else {
						w = Math.max(1, (int) (width * crop));
						h = Math.max(1, Math.min(height, (int) (w / a)));
					}
					String rect = w + "x" + h + "/" + turn;
					if (!thumbs.containsKey(rect)) {
						float[] thumb = thumbnail(grey, (width - w) / 2, (height - h) / 2, w, h);
						for (int k = 0; thumb != null && k < turn; k++)
							thumb = turn(thumb);
						thumbs.put(rect, thumb);
					}
					float[] thumb = thumbs.get(rect);
					if (thumb == null)
						continue;
					float score = 0;
					for (int i = 0; i < thumb.length; i++)
						score += thumb[i] * target.getValue()[i];
					if (score >= best) {
						best = score;
						bestKey = target.getKey();
					}
				}
			}
		}
		return bestKey;
	}

	// The mean grey of each of SIZE x SIZE cells of the rectangle (at most 8 x 8 samples a cell),
	// less the overall mean and scaled to length 1; null for a flat rectangle.
	private static float[] thumbnail(Grey grey, int left, int top, int width, int height) {
		float[] t = new float[SIZE * SIZE];
		float mean = 0;
		for (int gy = 0; gy < SIZE; gy++) {
			int y0 = top + gy * height / SIZE;
			int y1 = Math.max(y0 + 1, top + (gy + 1) * height / SIZE);
			int sy = Math.max(1, (y1 - y0) / 8);
			for (int gx = 0; gx < SIZE; gx++) {
				int x0 = left + gx * width / SIZE;
				int x1 = Math.max(x0 + 1, left + (gx + 1) * width / SIZE);
				int sx = Math.max(1, (x1 - x0) / 8);
				int sum = 0, n = 0;
				for (int y = y0; y < y1 && y < top + height; y += sy) {
					for (int x = x0; x < x1 && x < left + width; x += sx) {
						sum += grey.at(x, y);
						n++;
					}
				}
				t[gy * SIZE + gx] = n > 0 ? (float) sum / n : 0;
				mean += t[gy * SIZE + gx];
			}
		}
		mean /= t.length;
		double norm = 0;
		for (int i = 0; i < t.length; i++) {
			t[i] -= mean;
			norm += t[i] * t[i];
		}
		if (norm < 1e-3)
			return null;
		float scale = (float) (1 / Math.sqrt(norm));
		for (int i = 0; i < t.length; i++)
			t[i] *= scale;
		return t;
	}

	// The thumbnail turned a quarter clockwise.
	private static float[] turn(float[] t) {
		float[] r = new float[t.length];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				r[y * SIZE + x] = t[(SIZE - 1 - x) * SIZE + y];
		return r;
	}
}
