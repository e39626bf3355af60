// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not available here): only
// its Guidelines setting, which the crop activity builder takes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** When the crop frame's guidelines show. CropImageActivity crops without showing a frame. */
    public enum Guidelines {
        ON
    }
}
