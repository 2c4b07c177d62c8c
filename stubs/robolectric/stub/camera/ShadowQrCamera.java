/*
 * Stand-in for the phone's camera looking at a QR code (e.g. the MAC a label shows): Robolectric's
 * Camera shadow extended to remember the camera the app opened, plus showQr, which draws a text as
 * a QR code (zxing core) into an NV21 preview frame of the camera's preview size and delivers it
 * to the app's preview callback. Listed in robolectric.properties.
 */
package stub.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class ShadowQrCamera extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    /** Holds the last opened camera in front of a QR code of text for one preview frame. */
    public static void showQr(String text) throws WriterException {
        Camera.Size size = opened.getParameters().getPreviewSize();
        shadowOf(opened).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** An NV21 frame: the code black on white, centred, half the shorter side; no colour. */
    public static byte[] frame(String text, int width, int height) throws WriterException {
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 235);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 16;
            }
        }
        return frame;
    }
}
