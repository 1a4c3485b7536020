/*
 * Makes LayoutParams for LinearLayout, RelativeLayout and FrameLayout. Methods ending in s scale w
 * through SetSize.getW and h through SetSize.getH, from a 540x960 design to the size given to
 * SetSize; -1 and -2 pass through unchanged. The other methods use w and h as given.
 */
package ixmeria.museum.belmerix.net.cn;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * use to set LayoutParams easily.<br>
 * if w||h==-1,it means FILL_PARENT;-2=WRAP_CONTENT.
 */
public class SetLayoutParams {
    private SetSize setSize;

    public SetLayoutParams(SetSize setSize) {
        this.setSize = setSize;
    }

    public LinearLayout.LayoutParams setLLLPs(int w, int h, int weight) {
        // For example, w=270 on a 1080-wide screen becomes (int)(270/540*1080)=540. weight is
        // never scaled.
        return new LinearLayout.LayoutParams(setSize.getW(w), setSize.getH(h), weight);
    }

    public LinearLayout.LayoutParams setLLLPs(int w, int h) {
        return new LinearLayout.LayoutParams(setSize.getW(w), setSize.getH(h));
    }

    public LinearLayout.LayoutParams setLLLP(int w, int h) {
        LP(w, h);
        // Unlike setLLLPs, w and h reach the constructor unchanged, so they are raw pixel sizes or
        // -1/-2.
        return new LinearLayout.LayoutParams(w, h);
    }

    public LinearLayout.LayoutParams setLLLP(int w, int h, int weight) {
        LP(w, h);
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public RelativeLayout.LayoutParams setRLLPs(int w, int h) {
        return new RelativeLayout.LayoutParams(setSize.getW(w), setSize.getH(h));
    }

    public RelativeLayout.LayoutParams setRLLP(int w, int h) {
        LP(w, h);
        return new RelativeLayout.LayoutParams(w, h);
    }

    public FrameLayout.LayoutParams setFLLPs(int w, int h) {
        return new FrameLayout.LayoutParams(setSize.getW(w), setSize.getH(h));
    }

    public FrameLayout.LayoutParams setFLLP(int w, int h) {
        LP(w, h);
        return new FrameLayout.LayoutParams(w, h);
    }

    private void LP(int w, int h) {
    }

}
