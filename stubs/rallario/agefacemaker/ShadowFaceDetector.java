package rallario.agefacemaker;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for android.media.FaceDetector's native detector, which Robolectric lacks. It finds the
 * one face placed with placeFace (in the pixels of the bitmap given to findFaces), or none. A static
 * placed face outlives a test: tests call reset first.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static boolean placed;
    private static float midPointX, midPointY, eyesDistance;

    public static void placeFace(float midPointX, float midPointY, float eyesDistance){
        ShadowFaceDetector.midPointX = midPointX;
        ShadowFaceDetector.midPointY = midPointY;
        ShadowFaceDetector.eyesDistance = eyesDistance;
        placed = true;
    }

    public static void reset(){
        placed = false;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap){
        if(bitmap.getConfig() != Bitmap.Config.RGB_565)
            throw new IllegalArgumentException("only RGB_565 bitmaps are supported");
        return placed ? 1 : 0;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i){
        ReflectionHelpers.setField(face, "mMidPointX", midPointX);
        ReflectionHelpers.setField(face, "mMidPointY", midPointY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
    }
}
