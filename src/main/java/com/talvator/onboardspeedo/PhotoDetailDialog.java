/*
 * Shows one photo file in a plain dialog. It decodes the file with BitmapUtils.decodeScaled, which
 * reads the screen size and subsamples the image by a whole-number factor instead of loading it at
 * full resolution.
 */
package com.talvator.onboardspeedo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talvator.onboardspeedo_api22.R;

import java.io.File;

public class PhotoDetailDialog extends DialogFragment {

    public static PhotoDetailDialog newInstance(File photo) {
        Bundle args = new Bundle();
        args.putSerializable("detail_image", photo);
        PhotoDetailDialog dialog = new PhotoDetailDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // get the path of the image to display
        File photo = (File) getArguments().getSerializable("detail_image");
        String photoPath = photo.getPath();
        // Decoding runs on the calling thread while the dialog is built. If the file cannot be
        // decoded, the result is a null bitmap and the image view stays empty.
        Bitmap destBitmap = BitmapUtils.decodeScaled(photoPath, getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.photo_detail, null);
        ImageView detailImageView = (ImageView) v.findViewById(R.id.detail_photo);
        detailImageView.setImageBitmap(destBitmap);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(detailImageView);
        return dialog.create();
    }
}
