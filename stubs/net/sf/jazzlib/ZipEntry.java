package net.sf.jazzlib;

/**
 * Stand-in for jazzlib's ZipEntry, which no registry serves: getName() and isDirectory() come
 * from java.util.zip.
 */
public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
