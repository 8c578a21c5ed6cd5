// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): image element; the hub keeps the image where it is and
// describes it by its address, size and pixel dimensions.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;

    private final List<V2TIMImage> imageList = new ArrayList<>();

    /**
     * Holds just the one original image given, while after sending the real SDK's list also
     * carries thumbnail and large versions.
     */
    V2TIMImageElem(V2TIMImage image) {
        imageList.add(image);
    }

    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        private final String uuid;
        private final String url;
        private final int type;
        private final int size;
        private final int width;
        private final int height;

        V2TIMImage(String uuid, String url, int type, int size, int width, int height) {
            this.uuid = uuid;
            this.url = url;
            this.type = type;
            this.size = size;
            this.width = width;
            this.height = height;
        }

        public String getUUID() {
            return uuid;
        }

        public String getUrl() {
            return url;
        }

        public int getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
