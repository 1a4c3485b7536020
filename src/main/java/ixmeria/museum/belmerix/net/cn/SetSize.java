package ixmeria.museum.belmerix.net.cn;

/**
 * automatic calculation of the picture size in different DPI devices
 */
public class SetSize {
    /**
     * Layout reference size. Values are scaled proportionally to the real screen, e.g. getW(100)
     * on a 1080-wide screen gives 100/540*1080 = 200.
     */
    private final float W = 540;
    private final float H = 960;
    private float sw;
    private float sh;

    /**
     * Get Activity width and height to constructor
     *
     * @param i
     * @param j
     */
    public SetSize(int i, int j) {
        sw = i;
        sh = j;
    }

    /**
     * @param h    the size which design for width
     * @param picW the picture width
     * @param picH the picture height
     * @return size which visible for height
     */
    public int getW(int h, float picW, float picH) {
        // Width for a given height at the picture's aspect ratio, e.g. picW 400, picH 200, h 100
        // gives 200; -1 and -2 pass through unchanged.
        if (h != -1)
            if (h == -2)
                h = -2;
            else
                h = (int) (picW / picH * h);
        return h;
    }

    public int getH(int w, float picW, float picH) {
        if (w != -1)
            if (w == -2)
                w = -2;
            else
                w = (int) (picH / picW * w);
        return w;
    }

    public int getW(int w) {
        if (w != -1)
            if (w == -2)
                w = -2;
            else
                w = (int) (w / W * sw);
        return w;
    }

    public int getH(int h) {
        if (h != -1)
            if (h == -2)
                h = -2;
            else
                h = (int) (h / H * sh);
        return h;
    }
}
