/*
 * A bitmap marker anchored at its centre point. `draw` paints it centred on (posX, posY) and
 * `contains` hit-tests the same centred box. `move` shifts the point by a delta only while
 * `movable` is set, and holds it within the bounds from FatBooth.imageWidth and imageHeight.
 */
package rallario.agefacemaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

public class Marker {
    Bitmap marker;
    float posX, posY;
    /**
     * Only while this is true does move change the position; MarkerController sets it on selection
     * and clears it on release.
     */
    boolean movable;

    Marker(Bitmap marker, float posX, float posY){
        this.marker = marker;
        this.posX = posX;
        this.posY = posY;
    }

    int getMarkerHeight(){
        return this.marker.getHeight();
    }

    void draw(Canvas canvas){
        canvas.save();
        canvas.rotate(0, posX, posY);
        canvas.drawBitmap(marker, posX-marker.getWidth()/2.0f, posY-marker.getHeight()/2.0f, null);
        canvas.restore();
    }

    /**
     * Half extents use integer division, so a 31-pixel-wide bitmap accepts x strictly within 15 of
     * posX; points on the edge are outside.
     */
    boolean contains(float x, float y){
        if(x > posX - marker.getWidth()/2 && x < posX + marker.getWidth()/2)
            if(y > posY - marker.getHeight()/2 && y < posY + marker.getHeight()/2)
                return true;

        return false;
    }

    /**
     * x and y are deltas added to the current position, not absolute coordinates.
     */
    void move(float x, float y){

        Log.d("check", "marker pos x "+x+" y "+y);

            if (movable) {
                posX += x;
                posY += y;

                // undo the step when it would leave the left edge
                if (posX < 0) {
                    posX -= x;
                }

                // Past the right or bottom edge the position is pinned to the edge, unlike the
                // left and top where the step is undone.
                if (posX > FatBooth.imageWidth) {

                    posX = FatBooth.imageWidth;
                }

                // undo the step when it would leave the top edge
                if (posY < 0) {
                    posY -= y;
                }

                if (posY > FatBooth.imageHeight) {
                    posY = FatBooth.imageHeight;
                }
            }
        }

    public Bitmap getMarker() {
        return marker;
    }

    public void setMarker(Bitmap marker) {
        this.marker = marker;
    }

    public float getX() {
        return posX;
    }

    public void setX(float posX) {
        this.posX = posX;
    }

    public float getY() {
        return posY;
    }

    public void setY(float posY) {
        this.posY = posY;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}
