/*
 * Two constants, FIFO and LIFO, for choosing queue processing order.
 */
package com.image.imageloader.core.assist;

public enum QueueProcessingType {

    FIFO, LIFO
}
