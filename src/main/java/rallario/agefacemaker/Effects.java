/*
 * Makes a grey copy of a bitmap by drawing it through a zero-saturation colour matrix onto a new
 * RGB_565 bitmap of the same width and height, the format the face detector requires.
 */
package rallario.agefacemaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class Effects {

    /**
     * A grey copy of the bitmap in RGB_565, the only format that android.media.FaceDetector takes.
     */
    static Bitmap toGrayscale(Bitmap bitmap){
        Bitmap greyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance, so red, green and blue come out equal.
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(greyBitmap).drawBitmap(bitmap, 0, 0, paint);
        return greyBitmap;
    }
}
