package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart MJPEG stream one JPEG frame at a time.
 */
public class MjpegInputStream extends DataInputStream {

    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private int skip = 1;

    public MjpegInputStream(InputStream in) {
        // A 64 KiB buffer, so the byte-by-byte marker search does not reach the socket for each
        // byte.
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /** Frames read for each one returned: 1 returns every frame. */
    public void setSkip(int skip) {
        this.skip = skip;
    }

    /** The next frame, or null if it does not decode; an IOException at the end of the stream. */
    public Bitmap readMjpegFrame() throws IOException {
        byte[] frame = readFrame();
        // skip 3 reads three frames and returns the third. Any skip of 1 or less returns every
        // frame.
        for (int i = 1; i < skip; i++) {
            frame = readFrame();
        }
        // decodeByteArray gives null for bytes that are not an image.
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    private byte[] readFrame() throws IOException {
        // The part header is what comes before the JPEG's start marker FF D8.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The header keeps its bytes up to and including FF D8. The frame below starts those two
        // marker bytes again.
        readThrough(0xD8, header);
        Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(0xD8);
        if (m.find()) {
            // Content-Length counts the whole JPEG, so the 2 marker bytes already read are
            // subtracted: 5000 reads 4998 more. A length below 2 throws
            // NegativeArraySizeException.
            byte[] rest = new byte[Integer.parseInt(m.group(1)) - 2];
            readFully(rest);
            frame.write(rest);
        } else {
            // Without Content-Length, the frame ends at the first FF D9.
            readThrough(0xD9, frame);
        }
        return frame.toByteArray();
    }

    /** Copies bytes to out up to and including the marker FF, marker. */
    private void readThrough(int marker, ByteArrayOutputStream out) throws IOException {
        // Both start at 0, so at least two bytes are read before a match. readUnsignedByte throws
        // EOFException at the end.
        int prev = 0;
        int b = 0;
        while (prev != 0xFF || b != marker) {
            prev = b;
            b = readUnsignedByte();
            out.write(b);
        }
    }
}
