/*
 * Gives index-based access to a MediaCodec's buffers across API levels. Below Lollipop the array
 * from getCodecBuffers is fetched once in the constructor and indexed later; from Lollipop on,
 * each call asks getMediaBuffer for the buffer.
 */
package com.midavel.tools.graphics.video_transcoder;

import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.nio.ByteBuffer;

public abstract class CodecBuffers {
    final MediaCodec mediaCodec;
    final ByteBuffer[] buffers;

    public CodecBuffers(MediaCodec codec) {
        mediaCodec = codec;
        // This calls an overridable method from the constructor, before any subclass fields are
        // set, so implementations must rely only on the codec argument or mediaCodec.
        buffers = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getCodecBuffers(codec) : null;
    }

    public ByteBuffer getBuffer(int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getMediaBuffer(index)
                : buffers[index];
    }

    protected abstract ByteBuffer[] getCodecBuffers(MediaCodec codec);

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    protected abstract ByteBuffer getMediaBuffer(int index);
}
