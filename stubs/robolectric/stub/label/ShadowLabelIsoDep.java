/*
 * Stand-in for the label's NFC chip (FM327) on the phone's IsoDep: Robolectric's IsoDep shadow
 * extended so that a tag made by stub.label.FakeLabel answers each APDU from that label as it is
 * sent; other tags keep ShadowIsoDep's fixed responses. Listed in robolectric.properties.
 */
package stub.label;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowLabelIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        FakeLabel label = tag == null ? null : FakeLabel.byTag(tag.getId());
        return label == null ? super.transceive(data) : label.transceive(data);
    }
}
