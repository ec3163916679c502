package com.pelvaro.udtlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageHelper {
    private static String[] storagePermissions =
            {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };


    public static void copyAssetsToExternalStorage(Context context){
        // The permission request is asynchronous, so the copy below proceeds before the user
        // answers; the context must be an Activity or the cast throws.
        requestStoragePermission((Activity)context);
        AssetManager assetManager = context.getAssets();
        try {
            byte[] buffer = new byte[1024];
            int length;
            // Files from the arm64-v8a asset folder are copied flat into the external storage
            // root, overwriting any existing file of the same name.
            String[] files = assetManager.list("arm64-v8a");
            for (String filename : files) {
                File sdcard = Environment.getExternalStorageDirectory();
                File destFile = new File(sdcard.getPath(), filename);
                if(!destFile.exists()) {
                    destFile.createNewFile();
                }
                // Streams are closed on both success and failure.
                try (FileOutputStream fileOutputStream = new FileOutputStream(destFile, false);
                     InputStream inputStream = assetManager.open("arm64-v8a/"+filename)) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while((length = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, length);
                    }
                }
            }
        }
        catch(IOException exception){
            exception.printStackTrace();
        }
        try {
            assetManager.openNonAssetFd("d").close();
        }
        catch (IOException exception){
            exception.printStackTrace();
        }
    }

    public static void requestStoragePermission(Activity activity){
        // Runtime permission requests exist only from API 23; earlier versions grant at install
        // time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int storagePermission = activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(storagePermission != PackageManager.PERMISSION_GRANTED) {
                int requestCode = 1;
                activity.requestPermissions(storagePermissions, requestCode);
            }
        }
    }

}
