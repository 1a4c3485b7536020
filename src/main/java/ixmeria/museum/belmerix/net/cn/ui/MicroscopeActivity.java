/*
 * Shows a set of pictures, passed in as two parallel string lists of image keys and captions, in a
 * horizontal gallery, and displays the selected one in a large view that can be dragged with one
 * finger and pinch-zoomed with two. Choosing a gallery item loads its bitmap from bmCache, resets
 * the shared matrix, shrinks the image to fit the area above the gallery and centres it. Touch
 * events then rebuild that same matrix from savedMatrix, which is captured when a gesture begins,
 * and zoom() keeps the scale between the fit scale and MAX_SCALE. The fields rect, width, height,
 * deltaX and deltaY are scratch state shared by the helpers, so setRect must run before any code
 * reads them.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.DisplayUtil;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.adapter.MicroscopeAdapter;

import java.util.ArrayList;

public class MicroscopeActivity extends UIActivity implements
        OnTouchListener{

    private LayoutParams linearLayoutParams;
    private TextView tv;
    private ImageView iv;
    private LinearLayout ll_iv;
    private Drawable bg;
    private LinearLayout ll_pic;
    private int bitmapHeight;
    private Animation animation;
    private int bitmapWidth;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check lets this run when nothing was ever selected or the bitmap is already
        // recycled, without failing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    // 放大缩小
    private MicroscopeAdapter imgAdapter = null;
    private Gallery gallery = null;
    private ArrayList<String> imageArray = new ArrayList<String>();
    private ArrayList<String> nameArray = new ArrayList<String>();
    private ImageView imgView_pic;
    private LinearLayout ll_gallery;
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microscope);
        initData();
        initUI();
        setTxt(R.id.txt_title, R.color.white,
                R.string.microscope_title, R.drawable.title_bg, 35,
                -1, 70, Conf.LINEAR_LAYOUT, true);

    }

    private void initData() {
        intent = getIntent();
        // These replace the empty defaults. initUI reads nameArray.get(0), so the intent must
        // carry a non-empty nameArray, and imageArray must have at least as many entries as the
        // gallery positions used.
        imageArray = intent.getStringArrayListExtra("imageArray");
        nameArray = intent.getStringArrayListExtra("nameArray");

    }

    private void initUI() {
        linearLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, setSize.getH(130));

        linearLayoutParams.topMargin = setSize.getH(650);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText(nameArray.get(0));
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setTextSize(DisplayUtil.px2sp(cxt, 30));
        tv.setLayoutParams(linearLayoutParams);
        imgView_pic = (ImageView) findViewById(R.id.imgView_pic);
        imgView_pic.setOnTouchListener(this);

        // imageAreaH is the height that minZoom fits the image into and that center() centres it
        // within: sh minus the scaled 200 units taken by the gallery strip.
        imageAreaH = sh - setSize.getH(200);
        ll_gallery = (LinearLayout) findViewById(R.id.ll_gallery);
        ll_gallery.setLayoutParams(setParams.setLLLPs(
                LayoutParams.MATCH_PARENT,
                200));

        gallery = (Gallery) findViewById(R.id.gallery);
        imgAdapter = new MicroscopeAdapter(this,
                imageArray, sh, sw, false, bmCache,
                setSize);
        gallery.setAdapter(imgAdapter);
        gallery.setGravity(Gravity.CENTER_HORIZONTAL);
        // No bitmap is loaded here. The picture is shown only by selectedListener, which also
        // recomputes the fit and centring.
        gallery.setSelection(0);
        gallery.setOnItemSelectedListener(selectedListener);
        gallery.setUnselectedAlpha(0.3f);
        gallery.setSpacing(setSize.getW(20));

        linearLayoutParams = setParams.setLLLP(341,
                341);
        linearLayoutParams.bottomMargin = setSize.getH(100);
        iv = (ImageView) findViewById(R.id.iv);
        bg = cxt.getResources().getDrawable(R.drawable.frame_micro);
        iv.setBackgroundDrawable(bg);
        iv.setLayoutParams(linearLayoutParams);

        ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
        linearLayoutParams = setParams.setLLLP(341,
                341);
        linearLayoutParams.bottomMargin = setSize.getH(135);
        ll_pic.setLayoutParams(linearLayoutParams);

        ll_iv = (LinearLayout) findViewById(R.id.ll_iv);

    }

    /**
     * The order matters. The matrix is reset before minZoom because minZoom post-multiplies its
     * scale onto it, and center() runs after the scale because it measures the scaled rectangle.
     */
    OnItemSelectedListener selectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            tv.setText(nameArray.get(position));
            bmCache.setIcon(R.drawable.home_house);

            bitmap = bmCache.getBitmap(imageArray.get(position),
                    cxt);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            animation = AnimationUtils.loadAnimation(cxt,
                    android.R.anim.fade_in);
            animation.setInterpolator(new LinearInterpolator());

            imgView_pic.setImageBitmap(bitmap);
            // Without the reset, the pan and zoom from the previous picture would carry over to
            // the new one.
            matrix.reset();
            // rect is created on the first selection and reused afterwards. setRect overwrites it
            // whenever it is used.
            if (rect == null) {
                rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
            } else {
                rect.set(0, 0, bitmapWidth, bitmapHeight);
            }
            minZoom();
            center();
            imgView_pic.setImageMatrix(matrix);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };
    private RectF rect;
    private int imageAreaH;

    /* Gesture handling */

    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // The 3 states (events) which the user is trying to perform
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    PointF prev = new PointF();
    PointF mid = new PointF();
    static final float MAX_SCALE = 1.5f;
    float dist = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Drag offsets are measured from this down point, against the matrix as it was
                // when the gesture started.
                savedMatrix.set(matrix);
                prev.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // dist becomes the baseline for the pinch ratio. It is stored even when the
                // spacing is too small to start zooming.
                dist = spacing(event);
                // start pinch zooming only when the fingers are far enough apart
                if (spacing(event) > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture. The finger still down does not drag again
                // until a new ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) { // dragging
                    // Each move starts again from savedMatrix and applies the total offset since
                    // the gesture began, not the step since the last event, so rounding errors do
                    // not pile up.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - prev.x, event.getY()
                            - prev.y); // create the transformation in the matrix
                    // of points
                } else if (mode == ZOOM) { // pinch zooming
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // This scale is relative to the matrix at pinch start. Fingers that start
                        // 200 apart and are now 300 apart give 1.5, which multiplies the saved
                        // scale.
                        float tScale = newDist / dist;
                        matrix.postScale(tScale, tScale, mid.x, mid.y); // scaling
                        zoom();
                    }
                }
                break;
        }


        // The matrix is applied after every event, including down and up events where it has not
        // changed.
        imgView_pic.setImageMatrix(matrix); // display the transformation
        // on screen

        return true; // indicate event was handled
    }

    /**
     * minScaleR is set by minZoom for each selected picture, and zoom() uses it as the lower
     * bound.
     */
    float minScaleR; // 最小缩放比例
    float[] matrixValues = new float[9];

    private void minZoom() {
        // Fit scale for the image area. Example: sw 1080, bitmap 2160x1000, imageAreaH 1720 gives
        // min(0.5, 1.72) = 0.5.
        minScaleR = Math.min(1f, Math.min((float) sw / (float) bitmap.getWidth(),
                (float) imageAreaH / (float) bitmap.getHeight()));
        // Only shrinks: an image that already fits stays at its natural size rather than being
        // enlarged, and that size is then also the smallest a pinch leaves it at.
        if (minScaleR < 1.0) {
            matrix.postScale(minScaleR, minScaleR);
        }
    }

    private void zoom() {
        // The values are read once, before either clamp. Both branches cannot fire for the same
        // values, because minScaleR is at most 1 and MAX_SCALE is 1.5.
        matrix.getValues(matrixValues);
        if (matrixValues[Matrix.MSCALE_X] < minScaleR) {
            // setScale drops the translation, so the picture is re-centred against sh and sw. For
            // example, a displayed width of 540 with sw 1080 and rect.left 0 gives deltaX 270.
            matrix.setScale(minScaleR, minScaleR);
            setRect();
            if (height < sh) {
                deltaY = (sh - height) / 2 - rect.top;
            }

            if (width < sw) {
                deltaX = (sw - width) / 2 - rect.left;
            }
            if (deltaX != 0 || deltaY != 0) {
                matrix.postTranslate(deltaX, deltaY);
            }
        }

        // Caps zoom at 1.5x, scaled about the pinch midpoint as the pinch itself is, so the point
        // between the fingers stays where it is.
        if (matrixValues[Matrix.MSCALE_X] > MAX_SCALE) {
            matrix.setScale(MAX_SCALE, MAX_SCALE);
            deltaY = mid.y - (mid.y - matrixValues[Matrix.MTRANS_Y]) * MAX_SCALE / matrixValues[Matrix.MSCALE_Y];
            // Worked example: mid.x 500, current scale 2, translation -100. The bitmap x under the
            // fingers is (500+100)/2 = 300, deltaX = 500 - 600*1.5/2 = 50, and 300*1.5+50 = 500.
            deltaX = mid.x - (mid.x - matrixValues[Matrix.MTRANS_X]) * MAX_SCALE / matrixValues[Matrix.MSCALE_X];
            matrix.postTranslate(deltaX, deltaY);
            setRect();
        }

    }

    private float height;
    private float width;
    float deltaX, deltaY;
    private Matrix m = new Matrix();

    /**
     * The bitmap bounds are mapped through a copy of the current matrix, which gives the displayed
     * position and size. The deltas are zeroed so callers set only the corrections they need.
     */
    private void setRect() {
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.set(matrix);
        m.mapRect(rect);
        height = rect.height();
        width = rect.width();
        deltaX = 0;
        deltaY = 0;
    }

    private void center() {
        center(true, true);
    }

    /**
     * On each axis, a picture smaller than the area is centred. A larger one is shifted only to
     * close a gap at the leading or trailing edge. The vertical limit is imageAreaH and the
     * horizontal limit is sw.
     */
    protected void center(boolean horizontal, boolean vertical) {

        setRect();

        if (vertical) {
            if (height < imageAreaH) {
                deltaY = (imageAreaH - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < imageAreaH) {
                deltaY = imgView_pic.getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            if (width < sw) {
                deltaX = (sw - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < sw) {
                deltaX = sw - rect.right;
            }
        }
        if (deltaX != 0 || deltaY != 0) {
            matrix.postTranslate(deltaX, deltaY);
        }
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // This reads pointer indices 0 and 1, so the event must have at least two pointers. ZOOM
        // mode is entered only on ACTION_POINTER_DOWN and left on any ACTION_POINTER_UP.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        // The result is written into the PointF passed in, so the mid field is reused instead of a
        // new object being made per pinch.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

}
