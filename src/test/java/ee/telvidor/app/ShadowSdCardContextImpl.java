package ee.telvidor.app;

import java.io.File;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The device's part: a phone with an SD card, whose app folder follows the built-in one. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSdCardContextImpl extends ShadowContextImpl {
    static File sdCardFilesDir;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = super.getExternalFilesDirs(type);
        if (sdCardFilesDir == null) return dirs;
        sdCardFilesDir.mkdirs();
        File[] out = Arrays.copyOf(dirs, dirs.length + 1);
        out[dirs.length] = sdCardFilesDir;
        return out;
    }
}
