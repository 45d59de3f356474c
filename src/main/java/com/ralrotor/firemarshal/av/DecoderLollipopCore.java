/*
 * Feeds encoded frames to a MediaCodec running in asynchronous callback mode and renders decoded
 * output straight to the Surface. Input buffer indices that the codec hands out are recorded as
 * free in a sparse map. queueInputBuffer writes into a free index directly, or, when none is free,
 * copies the frame into a small pending queue that the input callback drains as new indices
 * arrive. Each frame's FrameInfo is stored under its presentation timestamp so the output callback
 * can look it up and expose it as the last decoded frame. Codec access is guarded by
 * mediaCodecLock and the isStopped flag.
 */
package com.ralrotor.firemarshal.av;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.Surface;

import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DecoderLollipopCore extends SurfaceDecoder.DecoderCore {

    /**
     * Once this many FrameInfos are pending, _queueInputBuffer clears the whole map before adding
     * the next one.
     */
    private static final int DECODING_FRAMEINFOS_SIZE = 20;
    /**
     * At most three frames wait in memory for an input buffer; a fourth arrival while none is free
     * is dropped.
     */
    private static final int INPUT_BUFFER_QUEUE_SIZE = 3;

    private static final boolean LOG_FRAME_LATENCY = false;

    /**
     * Keyed by presentation time in microseconds, so two frames with the same timestamp (or two
     * null FrameInfos, both 0) overwrite one another.
     */
    private final HashMap<Long, FrameInfo> decodingFrameInfos = new HashMap<>(DECODING_FRAMEINFOS_SIZE);
    private final ArrayDeque<DecoderInput> queuedInputBuffers = new ArrayDeque<>(INPUT_BUFFER_QUEUE_SIZE);
    /**
     * Maps a codec input index to true while the codec has handed it out and no frame has been
     * written to it yet.
     */
    private final SparseBooleanArray inputBufferStatuses = new SparseBooleanArray();

    private FrameInfo lastDecodedFrameInfo;

    private HashMap<Long, Long> frameReceiveTimes = new HashMap<>();

    DecoderLollipopCore(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat, @NonNull Surface outputSurface) {
        super(mediaCodec, mediaFormat, outputSurface);
        mediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
                // Deciding between draining and marking free under the queue lock pairs with the
                // locked re-check in queueInputBuffer, so a frame cannot be parked while an index
                // sits marked free.
                synchronized (queuedInputBuffers) {
                    if (queuedInputBuffers.size() > 0) {
                        DecoderInput input = queuedInputBuffers.poll();
                        _queueInputBuffer(input.frame, index, input.frameInfo, input.flags);
                    } else {
                        markInputBufferAvailable(index);
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo bufferInfo) {
                synchronized (mediaCodecLock) {
                    if (!isStopped) {
                        long timestamp = bufferInfo.presentationTimeUs;
                        // remove keeps the map small; if no entry matches the output timestamp,
                        // the last decoded info becomes null.
                        lastDecodedFrameInfo = decodingFrameInfos.remove(timestamp);

                        try {
                            // With render set to true the decoded frame is sent to the output
                            // Surface as its buffer is released.
                            mediaCodec.releaseOutputBuffer(index, true /* render */);
                        } catch (IllegalStateException e) {
                            Timber.w("Unable to release MediaCodec buffer at index %d", index);
                        }
                    }
                }
            }

            @Override
            public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                Timber.e(e, "Decoder error");
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
                Timber.d("Output format changed");
            }
        });

        // The callback is installed before configure, as asynchronous MediaCodec mode requires.
        mediaCodec.configure(mediaFormat, outputSurface, null, 0);
    }

    @Override
    public FrameInfo getLastDecodedFrameInfo() {
        return lastDecodedFrameInfo;
    }

    @Override
    public boolean queueInputBuffer(@NonNull ByteBuffer frame, FrameInfo frameInfo, int flags) {
        boolean queued = false;

        // Unlocked first lookup so the common case avoids taking the queue lock.
        int availableBufferIdx = getAvailableInputBuffer();

        if (availableBufferIdx == -1) {

            synchronized (queuedInputBuffers) {
                // Checked again under the lock because the input callback may have marked an index
                // free since the first lookup.
                availableBufferIdx = getAvailableInputBuffer();
                if (availableBufferIdx != -1) {
                    return _queueInputBuffer(frame, availableBufferIdx, frameInfo, flags);
                }
                if (queuedInputBuffers.size() < INPUT_BUFFER_QUEUE_SIZE) {
                    // The frame is copied because it is written to the codec later, after this
                    // call has returned.
                    return queuedInputBuffers.offer(new DecoderInput(clone(frame), frameInfo, flags));
                }
            }

            // Reached only when the pending queue already holds three frames; the method returns
            // false.
            Timber.d("No available input buffer. Dropping frame");
        } else {
            queued = _queueInputBuffer(frame, availableBufferIdx, frameInfo, flags);
        }

        return queued;
    }

    private boolean _queueInputBuffer(@NonNull ByteBuffer frame, int availableBufferIdx, FrameInfo frameInfo, int flags) {
        boolean queued = false;

        synchronized (mediaCodecLock) {
            if (!isStopped) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(availableBufferIdx);
                if (inputBuffer == null) {
                    Timber.d("Allegedly available buffer index yielded null buffer. Dropping frame");

                } else {

                    // encode timestamp into decoding FrameInfo with the MediaCodec timestamp
                    // so that output FrameInfo can be allocated with the output buffers
                    long presentationTimeUs = timeStampFromFrameInfo(frameInfo);
                    // With a limit of 20 this triggers when 20 or more entries are held.
                    if (decodingFrameInfos.size() > DECODING_FRAMEINFOS_SIZE - 1) {
                        Timber.w("decodingFrameInfos map is getting large! Clearing");
                        decodingFrameInfos.clear();
                    }

                    decodingFrameInfos.put(presentationTimeUs, frameInfo);

                    int offset = inputBuffer.position();
                    int len = frame.limit();

                    // The index becomes free again only when the codec next reports it through
                    // onInputBufferAvailable.
                    markInputBufferUnavailable(availableBufferIdx);

                    // put copies the frame's remaining bytes and advances its position to its
                    // limit.
                    inputBuffer.put(frame);

                    mediaCodec.queueInputBuffer(availableBufferIdx,
                            offset,
                            len,
                            presentationTimeUs,
                            flags);

                    queued = true;
                }
            }
        }
        return queued;
    }

    private void markInputBufferAvailable(int availableIndex) {
        synchronized (inputBufferStatuses) {
            inputBufferStatuses.put(availableIndex, true);
        }
    }

    private void markInputBufferUnavailable(int usedIndex) {
        synchronized (inputBufferStatuses) {
            inputBufferStatuses.put(usedIndex, false);
        }
    }

    /**
     * SparseBooleanArray keeps keys in ascending order, so this returns the lowest free index, or
     * -1 when none is free.
     */
    private int getAvailableInputBuffer() {
        int idx = -1;
        synchronized (inputBufferStatuses) {
            for (idx = 0; idx < inputBufferStatuses.size(); idx++) {
                if (inputBufferStatuses.valueAt(idx)) {
                    return inputBufferStatuses.keyAt(idx);
                }
            }
        }
        return -1;
    }

    /**
     * Example: an original with capacity 4096 and limit 1500 gives a clone with capacity 4096,
     * position 0 and limit 1500; the original is left at position 0, not at its earlier position.
     */
    private static ByteBuffer clone(@NonNull ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        ((Buffer) original).rewind();//copy from the beginning
        clone.put(original);
        ((Buffer) original).rewind();
        ((Buffer) clone).flip();
        return clone;
    }

    private static long timeStampFromFrameInfo(FrameInfo frameInfo) {
        return frameInfo == null ? 0 : frameInfo.getTimestamp();
    }

    /**
     * A frame waiting for a codec input buffer, together with the FrameInfo and flags to pass
     * along once an index is available.
     */
    class DecoderInput {
        public ByteBuffer frame;
        public FrameInfo frameInfo;
        public int flags;

        public DecoderInput(@NonNull ByteBuffer frame, FrameInfo frameInfo, int flags) {
            this.frame = frame;
            this.frameInfo = frameInfo;
            this.flags = flags;
        }
    }
}
