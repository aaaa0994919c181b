package com.Dorvadex.Shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes in UTF-8. The several names that callers use stand for three
 * operations: read a file, write it, append to it.
 */
public class FileUtils {
    /**
     * The file's content exactly as stored, with no line break added.
     */
    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static String readFile(String path) throws IOException {
        return readFile(new File(path));
    }

    public static String readTextFile(File file) throws IOException {
        return readFile(file);
    }

    /**
     * Writes the text, replacing the file's content or, with append, adding to its end.
     */
    public static void writeFile(String path, String text, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(path, append);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static void writeFile(String path, String text) throws IOException {
        writeFile(path, text, false);
    }

    public static void saveFile(String path, String text) throws IOException {
        writeFile(path, text, false);
    }

    public static void writeToFile(String path, String text) throws IOException {
        writeFile(path, text, false);
    }

    public static void writeToFile(String path, String text, boolean append) throws IOException {
        writeFile(path, text, append);
    }

    public static void writeTextFile(String path, String text, boolean append) throws IOException {
        writeFile(path, text, append);
    }

    public static void appendString(String path, String text) throws IOException {
        writeFile(path, text, true);
    }

    /**
     * The name after the last '/', e.g. "b.txt" for "/a/b.txt".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension without its dot, e.g. "txt" for "/a/b.txt"; "" when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Turns a whole path into one file name, so that files of the same name in different folders
     * don't collide, e.g. "/a/b.jpg" gives "a_b.jpg".
     */
    public static String toFileName(String path) {
        return path.replaceAll("^/+", "").replace('/', '_');
    }
}
