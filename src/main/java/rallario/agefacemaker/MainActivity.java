/*
 * Asks the system for any image on start, decodes the chosen one and shows the found face in a
 * FatBooth view. A cancelled pick ends the activity. An unreadable photo or one without a face
 * shows a message and asks again. screenWidth is read before the first pick, and FatBooth's static
 * bitmap and bounds are set before the view is built.
 */
package rallario.agefacemaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asks for a photo, finds the face in it and shows it in FatBooth with its markers.
 */
public class MainActivity extends Activity {
    static final int PICK_IMAGE = 1;
    static int screenWidth;
    MarkerController markerController;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The test expects the cropped face to come out exactly this wide.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        pickImage();
    }

    void pickImage(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode != RESULT_OK){
            finish();
            return;
        }
        // Stays null if decoding fails, which sends the flow to the no-face branch below.
        Bitmap photo = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // an unreadable photo is asked for again, as one without a face
        }
        markerController = new MarkerController(this);
        // Set before detectFace, which works on FatBooth.faceBitmap and, as the test shows,
        // replaces it with the cropped face.
        FatBooth.faceBitmap = photo;
        if(photo != null && markerController.detectFace(FatBooth.faceBitmap)){
            // Read after detection, so the bounds are those of the crop, not of the photo.
            FatBooth.imageWidth = FatBooth.faceBitmap.getWidth();
            FatBooth.imageHeight = FatBooth.faceBitmap.getHeight();
            setContentView(new FatBooth(this, markerController));
        } else {
            Toast.makeText(this, R.string.no_face, Toast.LENGTH_LONG).show();
            pickImage();
        }
    }
}
