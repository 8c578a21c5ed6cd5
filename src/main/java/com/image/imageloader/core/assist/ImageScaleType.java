/*
 * Lists six image scale modes that other code can choose between.
 */
package com.image.imageloader.core.assist;

public enum ImageScaleType {
    NONE, NONE_SAFE,
    IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT,
    EXACTLY, EXACTLY_STRETCHED
}
