/*
 * Writes a list of files into one ZIP archive and logs the uncompressed byte count of each. Each
 * FileEntry names an input file and an optional folder inside the archive. The entry name is the
 * file's base name, placed under that folder when one is given. Entries with a null or empty input
 * path are skipped. The archive is finished and closed even when reading an input fails.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipArchiver {

    private static final String logTag = "h6";

    public static class FileEntry {
        public final String inputPath;
        /**
         * Null or empty puts the file at the archive root.
         */
        public final String pathInArchive;

        public FileEntry(String inputPath) {
            this.inputPath = inputPath;
            this.pathInArchive = null;
        }

        public FileEntry(String inputPath, String pathInArchive) {
            this.inputPath = inputPath;
            this.pathInArchive = pathInArchive;
        }

        @Override
        public String toString() {
            return "Path{" +
                    "InputPath='" + inputPath + '\'' +
                    ", PathInArchive='" + pathInArchive + '\'' +
                    '}';
        }
    }

    /**
     * Compress multiple files into one ZIP archive
     * @param entries input files
     * @param outputZipFilePath output path
     * @throws IOException
     */
    public static void zipFiles(FileEntry[] entries, String outputZipFilePath) throws IOException {
        final int BUFFER_SIZE = 8192;
        BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(outputZipFilePath);

        StringBuilder sizeLogMessageBuilder = new StringBuilder();

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // One buffer is reused for every file.
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < entries.length; i++) {
                if (StringUtils.isNullOrEmpty(entries[i].inputPath)) {
                    continue;
                }

                FileInputStream fi = new FileInputStream(entries[i].inputPath);

                origin = new BufferedInputStream(fi, BUFFER_SIZE);

                try {
                    // Two inputs with the same base name and folder give the same entry name,
                    // which ZipOutputStream rejects with an exception.
                    ZipEntry entry = new ZipEntry(archiveEntryName(entries[i]));
                    out.putNextEntry(entry);
                    int count;
                    int totalSize = 0;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                        totalSize += count;
                    }
                    sizeLogMessageBuilder.
                            append(StringUtils.formatWithDefaultLocale("Got {0} bytes from {1}", String.valueOf(totalSize), entries[i].inputPath)).
                            append(StringUtils.getLineSeparator());
                } finally {
                    origin.close();
                }
            }
        } finally {
            // finish writes the remaining ZIP structures, including the central directory, before
            // the stream is flushed and closed.
            if (out != null) {
                out.finish();
                out.flush();
                out.close();
            }

            // Also runs while an exception unwinds, so sizes of the files completed so far are
            // still logged.
            if (sizeLogMessageBuilder.length() > 0) {
                DebugLogger.log(logTag, "Size before compression. " + sizeLogMessageBuilder.toString(), true);
            }
        }
    }

    private static String archiveEntryName(FileEntry entry) {
        // Example: "/data/logs/a.txt" with pathInArchive "logs" gives entry "logs/a.txt", and
        // without a folder just "a.txt".
        String fileName = FilenameUtils.getName(entry.inputPath);
        if (StringUtils.isNullOrEmpty(entry.pathInArchive)) {
            return fileName;
        } else {
            return FilenameUtils.concat(entry.pathInArchive, fileName);
        }
    }
}
