package com.dorrevex.social;

import java.io.InputStream;

/** A file sent as the multipart "photo" or "file" part; callers hand over a stream. */
public class AnSocialFile {
    private final String fileName;
    private final InputStream inputStream;

    public AnSocialFile(String fileName, InputStream inputStream) {
        this.fileName = fileName;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    /** Bytes in memory; always null here, since only the stream form exists. */
    public byte[] getData() {
        return null;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
