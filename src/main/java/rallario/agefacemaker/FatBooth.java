package rallario.agefacemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view of the cropped face and its markers. A touch holds a marker and drags it.
 */
public class FatBooth extends View {
    static Bitmap faceBitmap, originalFaceBitmap;
    // the bounds within which Marker.move keeps a marker
    static int imageWidth, imageHeight;
    MarkerController markerController;
    private float lastX, lastY;

    FatBooth(Context context, MarkerController markerController){
        super(context);
        this.markerController = markerController;
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawBitmap(faceBitmap, 0, 0, null);
        markerController.drawMarkers(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                markerController.selectMarker(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Marker.move takes the step since the last event
                markerController.moveSelected(x - lastX, y - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                markerController.releaseSelected(x, y);
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
