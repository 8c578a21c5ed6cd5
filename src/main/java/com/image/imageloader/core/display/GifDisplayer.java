package com.image.imageloader.core.display;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;

public interface GifDisplayer {

    /**
     * The GIF arrives as a file, so each implementation reads and decodes it itself.
     */
    void display(File file, ImageAware imageAware, LoadedFrom loadedFrom);
}
