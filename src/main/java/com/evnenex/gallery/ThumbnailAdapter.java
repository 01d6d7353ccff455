/*
 * Binds each GalleryEntity to a grid cell. The base adapter inflates or reuses the cell, and then
 * its label, thumbnail and check mark are set from the entity. The thumbnail is made again on
 * every getView call, on the calling thread: videos go through ThumbnailUtils and photos are
 * decoded downsampled.
 */
package com.evnenex.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnenex.R;

import java.util.List;

/**
 * Grid cells of the gallery: the file's thumbnail, its name, and a check while it is selected.
 */
public class ThumbnailAdapter extends ArrayAdapter<GalleryEntity> {

    private static final int THUMBNAIL_SIZE = 128;

    public ThumbnailAdapter(Context context, int resource, int textViewResourceId, List<GalleryEntity> entities) {
        super(context, resource, textViewResourceId, entities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = super.getView(position, convertView, parent);
        GalleryEntity entity = getItem(position);
        ((TextView) cell.findViewById(R.id.label)).setText(entity.file.getName());
        ((ImageView) cell.findViewById(R.id.thumbnail)).setImageBitmap(thumbnail(entity));
        // INVISIBLE rather than GONE keeps the cell's layout the same whether it is selected or
        // not.
        cell.findViewById(R.id.itemCheckBox).setVisibility(entity.selected ? View.VISIBLE : View.INVISIBLE);
        return cell;
    }

    private Bitmap thumbnail(GalleryEntity entity) {
        String path = entity.file.getPath();
        if (!entity.image) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so the sample factor can be chosen before any
        // pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The shorter side is divided by 128, with a floor of 1. For example, 1024x768 gives 6,
        // which the decoder rounds down to the power of two 4, for a 256x192 bitmap.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
