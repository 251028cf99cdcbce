/*
 * Preview panel for a photo, with a close and a confirm button, using a portrait or landscape
 * layout picked at construction. Close only reports to the Delegate. Confirm writes the bitmap
 * shown in the preview image view to a JPEG in the app's files directory and hands it, with the
 * content's title and a store link as text, to another app through an ACTION_SEND intent. The
 * caller must put a bitmap-backed image into the view from getPreviewImageView before confirm is
 * pressed.
 */
package com.pelnetia.connect.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.tbk.Orientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPreviewView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Subclasses
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public interface Delegate {
        void didFinishPreview();
        void didClosePreview();
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private ImageButton closeButton;
    private ImageButton confirmButton;
    private Delegate delegate;
    /**
     * Looked up when confirm is pressed, to get the content's title for the shared text.
     */
    private String contentId;
    private ImageView previewImageView;

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public PhotoPreviewView(Context context, Delegate delegate, String contentId) {
        super(context);

        this.delegate = delegate;

        View container;
        // Both portrait orientations use the portrait layout and every other orientation the
        // landscape one; both layouts need the same view IDs, since the lookups below are shared.
        if (Orientation.getOrientation(context) == Orientation.ScreenOrientation.Portrait || Orientation.getOrientation(context) == Orientation.ScreenOrientation.PortraitUpsideDown) {
            container = inflate(context, R.layout.view_photo_preview_portrait, this);
        }
        else {
            container = inflate(context, R.layout.view_photo_preview_landscape, this);
        }

        closeButton = (ImageButton)container.findViewById(R.id.photo_preview_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logs.log("On press close button.");
                PhotoPreviewView.this.delegate.didClosePreview();
            }
        });

        confirmButton = (ImageButton)container.findViewById(R.id.photo_preview_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);
                // The cast throws ClassCastException for any other drawable type, and the bitmap
                // is read at tap time, so the image shown at that moment is the one shared.
                String filePath = saveBitmapForSNS(((BitmapDrawable)previewImageView.getDrawable()).getBitmap());
                // Null means the file could not be written; the tap then ends without starting
                // anything.
                if (filePath == null) {
                    // JPGファイル作成失敗
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The file lives in the app's files directory. It goes out as a content URI of
                // PhotoShareProvider, which the receiving app is granted to read.
                intent.putExtra(Intent.EXTRA_STREAM, PhotoShareProvider.getUri(new File(filePath)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                // NEW_TASK lets startActivity work even when getContext() is not an Activity;
                // NO_HISTORY keeps the started activity out of the history stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                String googlePlayUrl = Util.loadGooglePlayUrl();
                // Text lines, separated by newlines: the content's title, a fixed app name and the
                // store URL loaded by Util.
                String extraText = content.getTitle() + "\n朝日コネクト\n" + googlePlayUrl;
                intent.putExtra(Intent.EXTRA_TEXT, extraText);

                getContext().startActivity(intent);
            }
        });

        this.contentId = contentId;
        previewImageView = (ImageView) findViewById(R.id.photo_preview_image_view);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Functionality methods
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public String saveBitmapForSNS(Bitmap bitmap) {
        // ファイルパス＆ファイル名指定、JPG固定
        String filename = "sns.jpg";
        // A fixed name means each save overwrites the previous file, so only one shared image is
        // kept. The path is built from getFilesDir, the directory openFileOutput writes to, so it
        // points at the written file.
        String filepath = getContext().getFilesDir()+ "/" + filename;

        // Open JPG file
        FileOutputStream outStream = null;
        try {
            outStream =  getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            Logs.log("Error: %s", e.getMessage());
            // On failure the stream is closed if it was opened, an error in that close is dropped,
            // and null tells the caller to stop.
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        File file = new File(filepath);
        file.setReadable(true, false);
        // Returns the absolute path built above; the caller wraps it in a File for the share URI.
        return filepath;
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Getters / Setters / Accessors
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public ImageView getPreviewImageView() {
        return previewImageView;
    }
}
