/*
 * Writes each listed file that exists into a new zip archive at outputPath, named in the archive
 * by its file name only; returns true when everything is written, and false after logging any
 * exception.
 */
package com.Dorvadex.Shared;

import android.text.TextUtils;

import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    public static boolean zipFiles(ArrayList<String> files, String outputPath)
    {
        TaggedLogger log = new TaggedLogger(ZipUtil.class, "IO");
        try
        {
            BufferedInputStream origin;
            // Creates or truncates the output file before any input is read.
            FileOutputStream dest = new FileOutputStream(outputPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try
            {
                byte data[] = new byte[8 * 1024];

                for(int i = 0; i < files.size(); i++)
                {
                    String path = files.get(i);
                    // Null or empty paths and missing files are skipped without a warning, so a
                    // list where every file is missing still gives an empty archive and true.
                    if (!TextUtils.isEmpty(path) && new File(path).exists())
                    {
                        FileInputStream fi = new FileInputStream(path);
                        origin = new BufferedInputStream(fi, 8 * 1024);
                        try
                        {
                            // Only the base name is kept, so a second input with the same name
                            // makes putNextEntry throw and the method returns false.
                            ZipEntry entry = new ZipEntry(FileUtils.getFileName(path));
                            out.putNextEntry(entry);
                            int count;

                            // Copies in 8 KB chunks until read returns -1 at end of file.
                            while ((count = origin.read(data, 0, 8 * 1024)) != -1)
                            {
                                out.write(data, 0, count);
                            }
                        }
                        finally
                        {
                            // Closes the input file even when the copy throws.
                            origin.close();
                        }
                    }
                }
            }
            finally
            {
                // Closing the zip stream writes the central directory; the archive is not valid
                // until this runs. It also closes the output file, on failure too.
                out.close();
            }
            return true;
        }
        catch(Exception e)
        {
            log.errorWithTrace("E during zip creation", e);
            return false;
        }
    }
}
