/*
 * Reads an SVG file's raw bytes through getBytes and wraps them in a minimal HTML page with a
 * device-width viewport, placing the markup inside a full-width, full-height div. The page is
 * logged and returned as a string.
 */
package com.maven.mavenflip.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class SvgUtil {
     public static String getSvgData( String path) {


        File file = new File(path);

        byte[] data = getBytes(file);

        StringBuilder builder = new StringBuilder();
        builder.append(" <html> ");


        builder.append(" <head> ");
        builder.append("<meta name='viewport' content='width=device-width, initial-scale=1'>");
        builder.append(" </head> ");

        builder.append(" <body> ");

         builder.append(" <div style='width:100%;height:100%'> ");
        // a missing or unreadable file leaves the page empty
        builder.append(data != null ? new String(data) : "");
        builder.append(" </div>\t ");
        builder.append(" </body> ");
        builder.append(" </html> ");

       Log.d("maven", builder.toString());
        return builder.toString();
    }

         private static byte[] getBytes(File inputFile) {
            byte[] bytes = null;

            // A missing file returns null without opening anything.
            if (inputFile.exists()) {

                FileInputStream fis = null;
                try {

                    fis = new FileInputStream(inputFile);

                    // The length is cast to int, so the whole file must fit in a single array; the
                    // loop repeats reads until the array is full or read returns -1.
                    int len = (int)inputFile.length();

                    bytes = new byte[len];

                    int offset = 0;
                    int numRead = 0;

                    while (offset < bytes.length
                            && (numRead=fis.read(bytes, offset, bytes.length-offset)) >= 0) {
                        offset += numRead;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read error yields null rather than a partly filled array.
                    bytes = null;
                } finally {
                    // The stream is closed in finally on both success and error.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return bytes;
        }
}
