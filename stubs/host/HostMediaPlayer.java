/*
 * Audio stand-in: Robolectric's MediaPlayer prepares a data source only when it knows the
 * source's length; here the length is read from the file itself (a WAV file's header), as a
 * device's player reads it. Registered in robolectric.properties.
 */
package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(wavDurationMillis(new FileInputStream(fd)), 0));
        super.setDataSource(fd, offset, length);
    }

    /** The length of a RIFF WAVE file: its data chunk's size over its byte rate. */
    static int wavDurationMillis(FileInputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] id = new byte[4];
        data.readFully(id);
        if (!"RIFF".equals(new String(id, "US-ASCII"))) {
            throw new IOException("Not a WAV file.");
        }
        data.skipBytes(8);
        long byteRate = 0;
        for (;;) {
            data.readFully(id);
            long size = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
            String chunk = new String(id, "US-ASCII");
            if ("fmt ".equals(chunk)) {
                data.skipBytes(8); // the format, the channel count and the sample rate
                byteRate = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
                data.skipBytes((int) size - 12);
            } else if ("data".equals(chunk)) {
                return (int) (size * 1000 / byteRate);
            } else {
                data.skipBytes((int) (size + (size & 1)));
            }
        }
    }
}
