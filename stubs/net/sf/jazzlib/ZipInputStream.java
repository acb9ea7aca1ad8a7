package net.sf.jazzlib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for jazzlib's ZipInputStream, which no registry serves: only the members that
 * MainActivity calls, handing the work on to java.util.zip.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {
    public ZipInputStream(InputStream in) {
        super(in);
    }

    @Override
    public ZipEntry getNextEntry() throws IOException {
        return (ZipEntry) super.getNextEntry();
    }

    @Override
    protected ZipEntry createZipEntry(String name) {
        return new ZipEntry(name);
    }
}
