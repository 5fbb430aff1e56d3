/*
 * Sets up the decoding of a photo picked from the gallery once its size is known. The bitmap is
 * decoded into ordinary memory, so MainActivity.encodePhoto can scale and compress it, and large
 * images are subsampled while decoding.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

public final class PhotoHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public PhotoHeaderListener() {
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        // Doubles the sample size until the longest side divided by it is at most 1536, as
        // ApiClient.encodeProfileImage does; the photo is scaled down to 120 px afterwards anyway.
        Size size = info.getSize();
        int largestSide = Math.max(size.getWidth(), size.getHeight());
        int sample = 1;
        while (largestSide / sample > 1536) sample *= 2;
        decoder.setTargetSampleSize(sample);
    }
}
