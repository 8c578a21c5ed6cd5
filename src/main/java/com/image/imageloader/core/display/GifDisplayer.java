package com.image.imageloader.core.display;

import com.image.imageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.ImageAware;

import java.io.File;

public interface GifDisplayer {

    /**
     * The GIF arrives as a file, so each implementation reads and decodes it itself.
     */
    void display(File file, ImageAware imageAware, LoadedFrom loadedFrom);
}
