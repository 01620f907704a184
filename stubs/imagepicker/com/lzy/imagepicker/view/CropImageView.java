// Stand-in for the Uri-based lzy ImagePicker (com.lzy.imagepicker, not served by any registry): crop shapes.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        /**
         * The library's Style also has CIRCLE, and its CropImageView is an image view; this stub
         * is neither.
         */
        RECTANGLE
    }
}
