// Stand-in for com.android.support:exifinterface (not served), which Picasso reads image
// orientation with: the platform's ExifInterface does the work.
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
