/*
 * Copies one file over another, first deleting any existing destination and throwing an
 * IOException if that delete fails. copyFile picks the copy routine by source length. Sources up
 * to Integer.MAX_VALUE bytes go through one FileChannel.transferTo call, and longer ones through a
 * 4096-byte read/write loop. Both routines open and close their own streams with
 * try-with-resources.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileHelper
{
    private static final String TAG = FileHelper.class.getSimpleName();

    public static void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        boolean result = true;
        if(destinationFile.exists())
        {
            result = destinationFile.delete();
        }
        // result stays true when the destination did not exist, so only a failed delete of an
        // existing file reaches the throw.
        if (!result)
        {
            // unable to delete the file, raise an exception
            throw new IOException("Unable to delete file " + destinationFile.getPath());
        }

        long startTime = SystemClock.elapsedRealtime();
        // Example: a 3 GB source exceeds 2147483647 bytes and takes the buffered loop, while a 10
        // MB source takes the channel transfer.
        if (sourceFile.length() > Integer.MAX_VALUE)
        {
            rawCopy(sourceFile, destinationFile);
        } else
        {
            streamCopy(sourceFile, destinationFile);
        }
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
    }

    private static void streamCopy(File sourceFile, File destinationFile) throws IOException
    {
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outStream = new FileOutputStream(destinationFile))
        {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // The transfer starts at position 0 and covers the source size as read from the
            // channel just opened.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    private static void rawCopy(File sourceFile, File destinationFile) throws IOException
    {
        try (InputStream inStream = new FileInputStream(sourceFile);
             OutputStream outStream = new FileOutputStream(destinationFile))
        {
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop. Each write passes only the
            // len bytes filled this round, so a short final read writes no leftover buffer
            // content.
            while ((len = inStream.read(buffer)) > 0)
            {
                outStream.write(buffer, 0, len);
            }
        }
    }
}
