// Stands in for com.theartofdev.edmodo.cropper.CropImageView of Android-Image-Cropper, which Maven Central does not
// serve. Only its Guidelines enum is used.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /**
     * When the crop window shows its guidelines. The stand-in has no crop window, so it draws none.
     */
    public enum Guidelines {
        ON
    }
}
