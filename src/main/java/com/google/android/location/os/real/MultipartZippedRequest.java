/*
 * Gzips the stored payload anew on every getPayload call, leaving the path and flags as given.
 */
package com.google.android.location.os.real;

import com.google.masf.protocol.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * A MASF request whose payload is posted gzip-compressed (the body starts with the gzip magic
 * bytes 0x1f 0x8b). The server's reply is not compressed.
 */
class MultipartZippedRequest extends Request {

    MultipartZippedRequest(String path, int flags, byte[] payload) {
        super(path, flags, payload);
    }

    @Override
    public byte[] getPayload() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(zipped);
        out.write(payload);
        // Closing finishes the gzip stream and writes its trailer; taking the bytes before this
        // would give a truncated body.
        out.close();
        return zipped.toByteArray();
    }
}
