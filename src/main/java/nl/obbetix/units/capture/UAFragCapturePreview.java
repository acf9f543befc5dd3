package nl.obbetix.units.capture;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import nl.obbetix.thermen.Template;
import nl.obbetix.units.Unit;

/**
 * Shows the JPEG that the capture screen saved under the app's name in external storage.
 */
public class UAFragCapturePreview extends Unit {

    private ImageView imageView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        this.rootView = imageView;

        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    @Override
    protected void initUnit() {
        // The same name that the capture screen gives the file.
        String fileName = getUAModel().getAppName().replaceAll("[?#%]", "").replace("/", "_");
        File photo = new File(Environment.getExternalStorageDirectory(), fileName + ".jpg");

        imageView.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
    }
}
