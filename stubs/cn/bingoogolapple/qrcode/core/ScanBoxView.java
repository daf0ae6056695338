// Stand-in for BGA QRCode's cn.bingoogolapple.qrcode.core.ScanBoxView (not served): the frame
// drawn in the middle of the preview, with its corner marks.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ScanBoxView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isBarcode;
    private int rectWidth;
    private int rectHeight;
    private int cornerWidth;
    private int cornerHeight;

    public ScanBoxView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6f);
    }

    public void setIsBarcode(boolean isBarcode) {
        this.isBarcode = isBarcode;
        invalidate();
    }

    public boolean getIsBarcode() {
        return isBarcode;
    }

    public int getRectWidth() {
        return rectWidth;
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        invalidate();
    }

    public int getRectHeight() {
        return rectHeight;
    }

    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        invalidate();
    }

    public int getCornerWidth() {
        return cornerWidth;
    }

    public void setCornerWidth(int cornerWidth) {
        this.cornerWidth = cornerWidth;
        invalidate();
    }

    public int getCornerHeight() {
        return cornerHeight;
    }

    public void setCornerHeight(int cornerHeight) {
        this.cornerHeight = cornerHeight;
        invalidate();
    }

    /**
     * Only the eight corner marks are drawn, centred in the view, with sizes that start at zero
     * until set. BGA's view also draws a mask and a moving scan line, and starts with non-zero
     * default sizes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = (getWidth() - rectWidth) / 2f;
        float top = (getHeight() - rectHeight) / 2f;
        float right = left + rectWidth;
        float bottom = top + rectHeight;
        canvas.drawLine(left, top, left + cornerWidth, top, paint);
        canvas.drawLine(left, top, left, top + cornerHeight, paint);
        canvas.drawLine(right, top, right - cornerWidth, top, paint);
        canvas.drawLine(right, top, right, top + cornerHeight, paint);
        canvas.drawLine(left, bottom, left + cornerWidth, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - cornerHeight, paint);
        canvas.drawLine(right, bottom, right - cornerWidth, bottom, paint);
        canvas.drawLine(right, bottom, right, bottom - cornerHeight, paint);
    }
}
