/*
 * Copies at most the first three attachments into a temporary directory and returns each one that
 * was written, paired with a ZipArchiver.FileEntry for the archive. saveAttachments drives the
 * work: it picks a default name for each index, and createAttachmentFile turns it into a
 * non-colliding file name through uniqueFileName and appendExtension. The content is then written
 * from bytes, a string or a source file. All of these share the static writtenNames set, which
 * saveAttachments clears first, so names are kept distinct only among files from the same call.
 */
package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AttachmentFileWriter {
    /**
     * Result pair given back to callers: the attachment, whose file name has already been changed
     * to the written file's name, and the archive entry built from the written file's path and
     * pathOnArchive.
     */
    public static class SavedAttachment {
        public CustomAttachment attachment;
        public ZipArchiver.FileEntry fileReference;

        public SavedAttachment(CustomAttachment attachment, ZipArchiver.FileEntry fileReference) {
            this.attachment = attachment;
            this.fileReference = fileReference;
        }
    }

    private static final String LOG_TAG = "m";

    /**
     * Names already used in the current saveAttachments run; both the default-name generator and
     * the collision resolver read it.
     */
    private static final HashSet<String> writtenNames = new HashSet<String>();

    /**
     * Returns an empty list for null input. Attachments that exceed the size limit, have no usable
     * data, or throw while being written are left out of the result, so the list can be shorter
     * than the input.
     */
    public static ArrayList<SavedAttachment> saveAttachments(ArrayList<CustomAttachment> attachments, String attachmentsTmpPath, String pathOnArchive) {
        writtenNames.clear();

        ArrayList<SavedAttachment> outList = new ArrayList<SavedAttachment>();
        if (attachments == null) {
            return outList;
        }

        // Work is capped at three attachments, so any later entries are ignored.
        final int maxCount = Math.min(attachments.size(), 3);

        for (int i = 0; i < maxCount; i++) {
            CustomAttachment attachment = attachments.get(i);
            String attachmentName = generateAttachmentName(i);

            try {
                File outFile = createAttachmentFile(attachment, attachmentsTmpPath, attachmentName);

                // The chosen name is recorded before any content check, so a skipped attachment
                // still reserves its name for the rest of the run. The caller's attachment object
                // is renamed here as well.
                attachment.setFileName(outFile.getName());
                writtenNames.add(outFile.getName());

                // Sources are tried in the order bytes, string, file path, each limited to 3 *
                // ONE_MB (3,145,728). An oversized byte array falls through to the string and then
                // to the path. The string check counts characters, not encoded bytes.
                if (attachment.getDataBytes() != null && attachment.getDataBytes().length <= 3 * FileUtils.ONE_MB) {
                    FileUtils.writeByteArrayToFile(outFile, attachment.getDataBytes(), /*append*/ false);
                } else if (attachment.getDataString() != null && attachment.getDataString().length() <= 3 * FileUtils.ONE_MB) {
                    FileUtils.writeStringToFile(outFile, attachment.getDataString(), Charset.defaultCharset(), /*append*/ false);
                } else if (attachment.getDataFilePath() != null) {
                    File fromFile = new File(attachment.getDataFilePath());
                    // Directories, and files over the limit, are skipped and get no result entry.
                    if (!fromFile.isDirectory() && fromFile.length() <= 3 * FileUtils.ONE_MB) {
                        FileUtils.copyFile(fromFile, outFile);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                ZipArchiver.FileEntry reference = new ZipArchiver.FileEntry(outFile.getPath(), pathOnArchive);
                outList.add(new SavedAttachment(attachment, reference));
            } catch (Exception e) {
                // Any failure for this attachment is logged and the loop moves on to the next
                // index.
                DebugLogger.log(LOG_TAG, "getAttachmentFilePaths() method failed for attachment with path: " + attachment.getFileName(attachmentName), e);
            }
        }

        return outList;
    }

    /**
     * Starts at attachment_<i> and raises the number until the name is free; for example, with
     * attachment_1 already taken, i = 1 yields attachment_2.
     */
    private static String generateAttachmentName(int i) {
        String attachmentName = StringUtils.formatWithDefaultLocale("attachment_{0}", String.valueOf(i));
        while (writtenNames.contains(attachmentName)) {
            i++;
            attachmentName = StringUtils.formatWithDefaultLocale("attachment_{0}", String.valueOf(i));
        }

        return attachmentName;
    }

    /**
     * Returns the name unchanged when it is unused. Otherwise it tries baseName_0, baseName_1 and
     * so on, each passed with the extension through appendExtension, until one is free; for a
     * taken "report.txt" the first candidate base is "report_0".
     */
    private static String uniqueFileName(String fileName) {
        if (!writtenNames.contains(fileName)) {
            return fileName;
        }

        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        int nameSuffix = 0;

        String formattedName = StringUtils.formatWithDefaultLocale("{0}_{1}", baseName, String.valueOf(nameSuffix));

        String possibleName = appendExtension(formattedName, extension);

        while (writtenNames.contains(possibleName)) {
            nameSuffix++;
            formattedName = StringUtils.formatWithDefaultLocale("{0}_{1}", baseName, String.valueOf(nameSuffix));
            possibleName = appendExtension(formattedName, extension);
        }

        return possibleName;
    }

    private static String appendExtension(String fileName, String extension) {
        // With no extension, for example a name without a dot, the numbered base is returned as it
        // is.
        if (!StringUtils.isNullOrEmpty(extension)) {
            fileName = com.googlecode.mp4parsercopy.authoring.tracks.h265.a_2.k(fileName, ".", extension);
        }

        return fileName;
    }

    /**
     * Builds the target path inside fullPath from the attachment's name, made unique. If anything
     * there throws, it falls back to the default attachmentName, which is not checked against
     * writtenNames.
     */
    private static File createAttachmentFile(CustomAttachment attachment, String fullPath, String attachmentName) {
        File outFile;
        try {
            String filename = attachment.getFileName(attachmentName);
            String uniqueFileName = uniqueFileName(filename);
            String combinedPath = FilenameUtils.concat(fullPath, uniqueFileName);
            outFile = new File(combinedPath);
        } catch (Exception e) {
            outFile = new File(FilenameUtils.concat(fullPath, attachmentName));
        }

        return outFile;
    }
}
