package com.jalvibex.library.util;

import java.io.File;
import java.io.IOException;

/**
 * File and folder helpers of the SDK. A flag named isFile means the path is a file, whose parent
 * folders are the ones to create.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public enum OperationResult {
        Success,
        FileExists,
        Failure
    }

    public static OperationResult createFolders(String path, boolean isFile) {
        return createFolders(new File(path), isFile);
    }

    public static OperationResult createFolders(File path, boolean isFile) {
        File folder = isFile ? path.getParentFile() : path;
        if (folder == null) {
            return OperationResult.Success;
        }
        if (folder.isDirectory()) {
            return OperationResult.FileExists;
        }
        return folder.mkdirs() || folder.isDirectory() ? OperationResult.Success : OperationResult.Failure;
    }

    public static boolean ensureDirectories(File path, boolean isFile) {
        return createFolders(path, isFile) != OperationResult.Failure;
    }

    public static boolean ensureDirectory(String path, boolean isFile) {
        return ensureDirectories(new File(path), isFile);
    }

    /**
     * Makes the file's folders (when asked) and tells whether the file can be written.
     */
    public static boolean prepareFile(File file, boolean createFolders) {
        if (createFolders && !ensureDirectories(file, true)) {
            return false;
        }
        File parent = file.getParentFile();
        return parent == null || parent.isDirectory();
    }

    public static boolean prepareFile(String path) {
        return prepareFile(new File(path), true);
    }

    /**
     * Empties the place for a new file: removes an old one and makes its folders.
     */
    public static void resetFile(String path) {
        File file = new File(path);
        removeFile(file);
        ensureDirectories(file, true);
    }

    public static void prepareOutputFile(String path) {
        resetFile(path);
    }

    /**
     * Creates the file if it is missing; true when it exists afterwards.
     */
    public static boolean createFile(File file, boolean createFolders) {
        if (createFolders) {
            ensureDirectories(file, true);
        }
        try {
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies through a temporary file beside the target, then renames it, so the target is never
     * left half written; false when any step fails.
     */
    public static boolean copyFileSafely(File source, File target) {
        File temporary = new File(target.getPath() + ".tmp");
        try {
            ensureDirectories(target, true);
            java.nio.file.Files.copy(source.toPath(), temporary.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.move(temporary.toPath(), target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            removeFile(temporary);
            return false;
        }
    }

    /**
     * True when the file is gone afterwards.
     */
    public static boolean deleteFile(File file) {
        return file.delete() || !file.exists();
    }

    public static void removeFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void removeFile(String path) {
        if (path != null) {
            removeFile(new File(path));
        }
    }
}
