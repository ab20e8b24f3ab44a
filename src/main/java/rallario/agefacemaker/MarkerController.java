/*
 * Holds the face markers built by `detectFace`: two eyes, then mouth, then chin, in that list
 * order. `selectMarker` picks the marker under a touch and loads the mask, boundary and icon
 * bitmaps for its kind. `moveSelected` drags it, and `releaseSelected` clears the selection and
 * those bitmaps. While a marker is selected, `drawMarkers` also draws a preview of the face pixels
 * around it, clipped to the mask shape. The shared state is `selectedIndex`, the three bitmaps and
 * the static FatBooth.faceBitmap, which `detectFace` replaces with the cropped, scaled face.
 */
package rallario.agefacemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.FaceDetector;

import java.util.ArrayList;

public class MarkerController {
    private ArrayList<Marker> markers;
    Context context;
    Bitmap maskBitmap, markerIcon, boundaryBitmap;
    /**
     * -1 means no marker is selected; otherwise it indexes markers and decides which mask bitmaps
     * are loaded.
     */
    int selectedIndex = -1;
    private int no_of_face_detected;

    MarkerController(Context context){

        markers = new ArrayList<>();
        this.context = context;
    }


    /**
     * Uniform scale with filtering, e.g. scale 0.25 turns a 1920-wide bitmap into a 480-wide one.
     */
    private Bitmap scaleBitmap(Bitmap b, float scale){
        Matrix m = new Matrix();
        m.setScale(scale, scale);

        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Returns null for an index at or beyond the list size.
     */
    Marker getMarkerAt(int index){

        if(index<markers.size())
            return markers.get(index);

        return null;
    }

    void clearMarkers(){
        markers.clear();
    }

    /**
     * Markers are tested in list order and the first hit wins. If no marker is hit, the previous
     * selection and bitmaps are left as they were.
     */
    void selectMarker(float x, float y){
        for(int i = 0; i<markers.size(); i++){
            if(markers.get(i).contains(x, y)){
                markers.get(i).setMovable(true);
                selectedIndex = i;
                // the first two markers are the eyes, then mouth and chin
                if (selectedIndex < 2) {
                    maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_eye);
                    boundaryBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_eyeboundry);
                    markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_eye);
                } else {
                    maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_mouth);
                    boundaryBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_mouthboundry);
                    if (selectedIndex == 2) {
                        markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_mouth);
                    } else {
                        markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_chin);
                    }
                }
                return;
            }
        }
    }

    /**
     * Markers are drawn first so the selection preview lands on top of them.
     */
    void drawMarkers(Canvas canvas){
        for(int i = 0; i<markers.size(); i++){
            markers.get(i).draw(canvas);
        }
        if(selectedIndex != -1){
            drawSelectedMask(canvas);
        }
    }

    void addMarker(Marker m){
        markers.add(m);
    }

    /**
     * Detection runs on a copy of FatBooth.faceBitmap scaled to 480 pixels wide. Results are
     * divided by that scale to get full-size coordinates, which are then used to crop the bitmap
     * argument.
     */
    boolean detectFace(Bitmap bitmap) {
        FaceDetector faceDetector;
        float scale = (float) (480.0/FatBooth.faceBitmap.getWidth());

        Bitmap detectionBitmap = Effects.toGrayscale(scaleBitmap(FatBooth.faceBitmap,scale));
        // Room for one face only, matching the detector's maximum of 1.
        FaceDetector.Face[] faces = {null};

        faceDetector = new FaceDetector(detectionBitmap.getWidth(), detectionBitmap.getHeight(), 1);
        no_of_face_detected = faceDetector.findFaces(detectionBitmap, faces);

        System.gc();

        // Returns false without touching the markers or FatBooth.faceBitmap when nothing is found.
        if (no_of_face_detected <= 0) {
            return false;
        }

        FaceDetector.Face face = faces[0];
        PointF midEyes = new PointF();
        face.getMidPoint(midEyes);
        float eyesDistance = face.eyesDistance()/scale;
        midEyes.x = midEyes.x/scale;
        midEyes.y = midEyes.y/scale;

        Matrix m = new Matrix();
        // The crop is 3 eye distances wide, and this scale maps that width onto the screen width,
        // e.g. eye distance 200 on a 1080-pixel screen gives 1080 / 600 = 1.8.
        float destScale = MainActivity.screenWidth / (2.0f * eyesDistance * 1.5f);
        m.setScale(destScale, destScale);

        // The crop box starts 1.5 eye distances left of and 2 above the eye midpoint, clamped at
        // 0.
        int x = (int) (midEyes.x - 1.5 * eyesDistance);
        x = x>0? x : 0;
        int y = (int) (midEyes.y - 2.0f * eyesDistance);
        y = y>0? y : 0;
        // Width and height are cut back to what remains of the bitmap when the full 3 by 4.5
        // eye-distance box would overrun it.
        int w = (int) (x + 3.0f * eyesDistance) > bitmap.getWidth() ? bitmap.getWidth() - x : (int) (3.0f * eyesDistance);
        int h = (int) (y + 4.5 * eyesDistance) > bitmap.getHeight() ? bitmap.getHeight() - y : (int) (4.5 * eyesDistance);

        clearMarkers();
        // The scaled crop replaces the face bitmap, and a copy of it is kept as the original.
        FatBooth.faceBitmap = Bitmap.createBitmap(bitmap, x, y, w, h, m, true);
        FatBooth.originalFaceBitmap = Bitmap.createBitmap( FatBooth.faceBitmap);

        Bitmap eye = BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_eye);
        // Marker positions are measured from the eye midpoint in crop space and then multiplied by
        // destScale. The eyes sit half an eye distance either side, the mouth 1.0 and the chin 1.8
        // eye distances below.
        addMarker(new Marker(eye,(midEyes.x - x - eyesDistance/2.0f)*destScale, (midEyes.y - y)*destScale));
        addMarker(new Marker(eye,(midEyes.x - x + eyesDistance/2.0f)*destScale, (midEyes.y - y)*destScale));
        addMarker(new Marker(BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_mouth), (midEyes.x - x)*destScale, (midEyes.y - y + 1.0f * eyesDistance)*destScale));
        addMarker(new Marker(BitmapFactory.decodeResource(context.getResources(), R.drawable.markers_chin), (midEyes.x - x)*destScale, (midEyes.y - y + 1.8f * eyesDistance)*destScale));

        return true;
    }

    /**
     * Does nothing when no marker is selected; `move` itself ignores the delta unless the marker
     * is movable.
     */
    void moveSelected(float x, float y){
        if(selectedIndex != -1) {
            markers.get(selectedIndex).move(x, y);
        }
    }

    void drawSelectedMask(Canvas canvas){

        if(selectedIndex != -1){
            if (maskBitmap != null && boundaryBitmap != null) {

                float finalX = markers.get(selectedIndex).getX(),
                        finalY = markers.get(selectedIndex).getY();

                // The preview canvas has the mask's size. The mask is drawn first, and SRC_IN then
                // keeps later face pixels only where the mask is opaque.
                Bitmap finalMask = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(finalMask);
                Paint maskPaint = new Paint();
                maskPaint.setAntiAlias(true);

                finalCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                // The face region to copy is centred on the marker, clamped to 0 on the left and
                // top and to the face bitmap's size on the right and bottom.
                int cropX = (int) (finalX - maskBitmap.getWidth() / 2.0f) > 0 ? (int) (finalX - maskBitmap.getWidth() / 2.0f) : 0;
                int cropY = (int) (finalY - maskBitmap.getHeight() / 2.0f) > 0 ? (int) (finalY - maskBitmap.getHeight() / 2.0f) : 0;

                int cropW = maskBitmap.getWidth() + cropX > FatBooth.faceBitmap.getWidth() ? FatBooth.faceBitmap.getWidth() - cropX : maskBitmap.getWidth();
                int cropH = maskBitmap.getHeight() + cropY > FatBooth.faceBitmap.getHeight() ? FatBooth.faceBitmap.getHeight() - cropY : maskBitmap.getHeight();

                if (cropH < 0) {

                    if (cropW > 0 && cropH > 0) {
                        if (finalX - maskBitmap.getWidth() / 2.0f <= 0) {
                            Bitmap excess = Bitmap.createBitmap(FatBooth.faceBitmap, cropX, cropY, cropW, cropH);
                            finalCanvas.drawBitmap(excess, 0, 0, maskPaint);
                        } else {
                            Bitmap excess = Bitmap.createBitmap(FatBooth.faceBitmap, cropX, cropY, (int) (finalX + maskBitmap.getWidth() / 2.0f), cropH);
                            finalCanvas.drawBitmap(excess, (int) (maskBitmap.getWidth() / 2.0f - finalX), 0, maskPaint);
                        }
                    }

                    finalCanvas.drawBitmap(boundaryBitmap, 0, 0, null);
                    finalCanvas.drawBitmap(markerIcon, (boundaryBitmap.getWidth()-markerIcon.getWidth())/2.0f, (boundaryBitmap.getHeight()-markerIcon.getHeight())/2.0f, null);
                    canvas.drawBitmap(finalMask, finalX - maskBitmap.getWidth() / 2.0f, finalY - maskBitmap.getHeight() - markers.get(selectedIndex).getMarkerHeight()/2, null);
                }

                // near the left or top edge the crop is shifted so the preview stays aligned
                int shiftY = finalY - maskBitmap.getHeight() / 2.0f <= 0 ? (int) (maskBitmap.getHeight() / 2.0f - finalY) : 0;
                // Near the left edge only finalX plus half the mask width is copied and drawn
                // shifted right by the missing part, e.g. mask 200 wide and finalX 60 gives a
                // 160-wide copy drawn at x 40.
                if (finalX - maskBitmap.getWidth() / 2.0f <= 0) {
                    Bitmap excess = Bitmap.createBitmap(FatBooth.faceBitmap, cropX, cropY, (int) (finalX + maskBitmap.getWidth() / 2.0f), cropH);
                    finalCanvas.drawBitmap(excess, (int) (maskBitmap.getWidth() / 2.0f - finalX), shiftY, maskPaint);
                } else {
                    Bitmap excess = Bitmap.createBitmap(FatBooth.faceBitmap, cropX, cropY, cropW, cropH);
                    finalCanvas.drawBitmap(excess, 0, shiftY, maskPaint);
                }

                // The boundary frame and the centred marker icon are drawn over the clipped face
                // pixels.
                finalCanvas.drawBitmap(boundaryBitmap, 0, 0, null);
                finalCanvas.drawBitmap(markerIcon, (boundaryBitmap.getWidth()-markerIcon.getWidth())/2.0f, (boundaryBitmap.getHeight()-markerIcon.getHeight())/2.0f, null);

                // The preview is centred horizontally on the marker and placed above it, e.g. mask
                // 200 tall, marker 40 tall and finalY 500 puts its top at 500 - 200 - 20 = 280.
                canvas.drawBitmap(finalMask, finalX - maskBitmap.getWidth() / 2.0f, finalY - maskBitmap.getHeight() - markers.get(selectedIndex).getMarkerHeight()/2, null);

            }
        }
    }

    /**
     * Clearing the bitmaps as well as the index keeps `drawSelectedMask` from drawing anything
     * until the next selection.
     */
    void releaseSelected(float x, float y){
        if(selectedIndex != -1){
            markers.get(selectedIndex).setMovable(false);
        }

        selectedIndex = -1;
        maskBitmap = null;
        boundaryBitmap = null;
        markerIcon = null;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }
}
