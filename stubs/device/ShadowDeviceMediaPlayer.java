// Stand-in for the device's media engine under Robolectric, the app's host here, whose MediaPlayer
// has no playback speed and knows no file: it keeps the speed that MainActivity sets, and takes
// an existing file's length as an MP3 at 128 kbit/s (a missing file fails as on a device).
// Registered in src/test/resources/robolectric.properties.
package device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException(path);
        DataSource source = DataSource.toDataSource(path);
        // A device reads the duration from the audio itself, but here it is the file size at 16
        // bytes per ms (128 kbit/s), so 160,000 bytes last 10,000 ms.
        if (getMediaInfo(source) == null) addMediaInfo(source, new MediaInfo((int) (file.length() / 16), 0));
        super.setDataSource(path);
    }
}
