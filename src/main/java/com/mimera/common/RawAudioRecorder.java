/*
 * Follows the MediaRecorder call order: the setters, then prepare, start, stop, and finally reset
 * or release. prepare opens the microphone and truncates the file to a zeroed header. start runs a
 * background thread that appends each AudioRecord read to the file until the volatile recording
 * flag drops. stop joins that thread, then rewrites the header at offset 0 with the final sizes.
 * The file and buffer are used by the caller's thread and by the writer thread; start hands them
 * over and the join in stop hands them back.
 */
package com.mimera.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into an uncompressed .wav file (16-bit mono PCM), taking the MediaRecorder
 * calls that EditCardActivity makes. The output format and encoder are always WAV and PCM. The
 * RIFF/WAVE header is reserved on prepare and its sizes are filled in on stop.
 */
public class RawAudioRecorder
{
    private static final String TAG = "RawAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int HEADER_SIZE = 44;

    private int audioSource;
    private String outputFile;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private byte[] buffer;
    private Thread writer;
    private volatile boolean recording = false;

    public void setAudioSource(int audioSource)
    {
        this.audioSource = audioSource;
    }

    public void setOutputFormat(int outputFormat)
    {
    }

    public void setAudioEncoder(int audioEncoder)
    {
    }

    public void setOutputFile(String path)
    {
        outputFile = path;
    }

    public void prepare() throws IOException
    {
        // This is the smallest internal buffer for 16 kHz mono 16-bit audio. The same size is used
        // for every read, so one read fills at most one buffer.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        // If the device refuses these settings, reset releases the half-built AudioRecord before
        // the IOException is thrown.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
        {
            reset();
            throw new IOException("The microphone could not be opened");
        }
        buffer = new byte[bufferSize];
        file = new RandomAccessFile(outputFile, "rw");
        // setLength(0) drops any older, longer file at this path. The 44 zero bytes hold room for
        // the header, so samples start at offset 44.
        file.setLength(0);
        file.write(new byte[HEADER_SIZE]);
    }

    public void start()
    {
        audioRecord.startRecording();
        recording = true;
        writer = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // recording is volatile, so this loop sees the write made in stop. A read that
                    // returns zero or a negative error code writes nothing, and the loop reads
                    // again.
                    while (recording)
                    {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) file.write(buffer, 0, read);
                    }
                } catch (IOException e)
                {
                    Log.e(TAG, "Could not write to " + outputFile, e);
                }
            }
        }, TAG);
        writer.start();
    }

    public void stop()
    {
        recording = false;
        try
        {
            // Joining first means the last buffer has been written before the length is measured
            // and the header is overwritten.
            writer.join();
            audioRecord.stop();
            // Everything after the header is sample data. For example, three 320-byte reads give a
            // 1004-byte file and a dataSize of 960.
            int dataSize = (int) file.length() - HEADER_SIZE;
            file.seek(0);
            file.write(header(dataSize));
            file.close();
            file = null;
        } catch (Exception e)
        {
            throw new IllegalStateException("Could not finish " + outputFile, e);
        }
    }

    private static byte[] header(int dataSize)
    {
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is 36 + dataSize.
        h.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes long, with format 1 (PCM) and one channel.
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // The byte rate is 16000 samples × 2 bytes = 32000 per second, the block align is 2 bytes
        // and each sample is 16 bits.
        h.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes()).putInt(dataSize);
        return h.array();
    }

    /** Drops the microphone and any unfinished file, ready for setAudioSource again. */
    public void reset()
    {
        // Clearing the flag lets a running writer loop end on its next pass.
        recording = false;
        if (audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }
        try
        {
            if (file != null) file.close();
        } catch (IOException e)
        {
            Log.w(TAG, "Could not close " + outputFile, e);
        }
        file = null;
    }

    public void release()
    {
        reset();
    }
}
