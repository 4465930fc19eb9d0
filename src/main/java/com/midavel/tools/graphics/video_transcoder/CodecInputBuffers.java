/*
 * Input side of CodecBuffers: the whole input-buffer array before Lollipop, or the single input
 * buffer by index from Lollipop on.
 */
package com.midavel.tools.graphics.video_transcoder;

import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.nio.ByteBuffer;

public class CodecInputBuffers extends CodecBuffers {

    public CodecInputBuffers(MediaCodec codec) {
        super(codec);
    }

    @Override
    protected ByteBuffer[] getCodecBuffers(MediaCodec codec) {
        return codec.getInputBuffers();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected ByteBuffer getMediaBuffer(int index) {
        return mediaCodec.getInputBuffer(index);
    }
}
