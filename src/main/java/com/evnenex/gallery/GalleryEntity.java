package com.evnenex.gallery;

import java.io.File;

/**
 * One photo or video of the gallery, and whether it is selected.
 */
public class GalleryEntity {
    public File file;
    public boolean image;
    public boolean selected = false;

    public GalleryEntity(File file, boolean image) {
        this.file = file;
        this.image = image;
    }
}
