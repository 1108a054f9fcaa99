/*
 * Loads two native libraries and keeps success in volatile flags, so later calls skip any library
 * that is already loaded. For each library, loadLibrary tries System.loadLibrary first, then a
 * copy kept under the app's files/lib directory, then extractAndLoad. extractAndLoad clears that
 * directory, finds the library for a supported ABI in the base or split APKs through
 * findLibraryEntry, copies it out and loads it with System.load.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {
	private static final String LOG_TAG = "n2";
	
	private static final NativeLibrary nativeLib = new NativeLibrary("jalvibex-native");
	private static final NativeLibrary nativeInterceptLib = new NativeLibrary("jalvibex-ndk-intercept");
	
	public volatile static boolean nativeLoaded = false;
	public volatile static boolean interceptLoaded = false;

	/**
	 * Synchronized, so only one thread runs the loading sequence at a time. The intercept library
	 * is tried only when the argument is true, and its failures are then not logged; failures of
	 * the main library are logged.
	 */
	public static synchronized void loadLibraries(Context context, boolean shouldLogError) {
		if (!nativeLoaded) {
			nativeLoaded = loadLibrary(context, nativeLib, true);
		}

		if (!interceptLoaded && shouldLogError) {
			interceptLoaded = loadLibrary(context, nativeInterceptLib, false);
		}
	}
	
	/**
	 * Returns true at the first strategy that works. Any Throwable that escapes the inner handlers
	 * is caught, so failure shows only as the false result and the log line.
	 */
	private static boolean loadLibrary(Context appContext, NativeLibrary lib, boolean shouldLogError) {
		boolean result = false;

		try {
			try {
				System.loadLibrary(lib.name);

				DebugLogger.log(LOG_TAG, "Loaded library in normal way");
				return true;
			} catch (Error e) {
				if (shouldLogError) {
					DebugLogger.log(LOG_TAG, "initNativeLibs normal way failed:", e);
				}

				File outputDir = new File(appContext.getFilesDir(), "lib");

				outputDir.mkdirs();

				File fileName = new File(outputDir, lib.localFileName);

				// A local copy that fails to load is deleted, so extraction can replace it.
				if (fileName.exists()) {
					try {
						System.load(fileName.getAbsolutePath());

						DebugLogger.log(LOG_TAG, "Loaded as local library");
						return true;
					} catch (Error ex) {
						fileName.delete();
					}
				}

				if (extractAndLoad(appContext, outputDir, fileName, lib, shouldLogError)) {
					DebugLogger.log(LOG_TAG, "Loaded library from APK");
					return true;
				}
			}
		} catch (Throwable t) {
			if (shouldLogError) {
				DebugLogger.log(LOG_TAG, "", t);
			}
		}

		DebugLogger.log(LOG_TAG, "Failed to load library:" + lib.name);
		
		return result;
	}

	private static boolean extractAndLoad(Context appContext, File outputDir, File fileName, NativeLibrary lib, boolean shouldLogError) {
		boolean result = false;

		try {
			// Empties the output directory first. If the listing returns null, the resulting
			// exception is swallowed and extraction still goes ahead.
			File[] files = outputDir.listFiles();

			for (File file : files) {
				file.delete();
			}
		} catch (Exception e) {
		}

		// A found entry holds an open ZipFile, which the finally block below closes.
		ApkLibraryEntry apkEntry = findLibraryEntry(appContext, lib.bundledFileName);
		if (apkEntry != null) {
			InputStream libInputStream = null;

			try {
				libInputStream = apkEntry.zipFile.getInputStream(apkEntry.zipEntry);

				FileOutputStream fout = new FileOutputStream(fileName);

				// Copies in 4 KB chunks and yields the thread between them; a read of 0 or -1 ends
				// the copy.
				byte[] buffer = new byte[4096];

				while (true) {
					int read = libInputStream.read(buffer);

					if (read > 0) {
						Thread.yield();
						fout.write(buffer, 0, read);
					} else {
						break;
					}
				}

				// The output is closed before System.load, so the whole library is on disk when it
				// is loaded.
				fout.close();

				try {
					System.load(fileName.getAbsolutePath());

					result = true;
				} catch (Error err) {
					if (shouldLogError) {
						DebugLogger.log(LOG_TAG, "loadFromApk failed:", err);
					}
				}
			} catch (Exception e) {
				if (shouldLogError) {
					DebugLogger.log(LOG_TAG, "loadFromApk failed:", e);
				}
			} finally {
				if (libInputStream != null) {
					try {
						libInputStream.close();
					} catch (Exception e) {
						if (shouldLogError) {
							DebugLogger.log(LOG_TAG, "loadFromApk failed:", e);
						}
					}
				}

				if (apkEntry.zipFile != null) {
					try {
						apkEntry.zipFile.close();
					} catch (Exception e) {
						if (shouldLogError) {
							DebugLogger.log(LOG_TAG, "loadFromApk failed:", e);
						}
					}
				}
			}
		}

		return result;
	}
	
	/** Looks for named library in any of the apk files. **/
	private static ApkLibraryEntry findLibraryEntry(Context appContext, String fileName) {
		ApkLibraryEntry result = null;

		String[] apkPaths = getApkPaths(appContext);

		String[] supportedAbis = getSupportedAbis();

		// Searches the APKs in order and, within each, the ABIs in Build.SUPPORTED_ABIS order
		// (preferred first), stopping at the first hit. APKs that cannot be opened are skipped,
		// and ones without a match are closed.
		for (String apkPath : apkPaths) {
			ZipFile apkFile = null;

			try {
				File apkFileHandle = new File(apkPath);
				
				apkFile = new ZipFile(apkFileHandle, ZipFile.OPEN_READ);
			} catch (IOException e) {
			}

			if (apkFile != null) {
				for (String ABI : supportedAbis) {
					String fullFileName = "lib" + File.separatorChar + ABI + File.separatorChar + fileName;

					ZipEntry entry = apkFile.getEntry(fullFileName);

					if (entry != null) {
						result = new ApkLibraryEntry(apkFile, entry);
						break;
					}
				}

				if (result == null) {
					try {
						apkFile.close();
					} catch (IOException e) {
					}
				} else {
					break;
				}
			}
		}

		return result;
	}

	private static String[] getSupportedAbis() {
		return Build.SUPPORTED_ABIS;
	}

    /**
     * Base APK first, then any splits; with two splits the result holds three paths.
     */
    private static String[] getApkPaths(Context appContext) {
        String[] result;
        ApplicationInfo appInfo = appContext.getApplicationInfo();

        if (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length != 0) {
            result = new String[appInfo.splitSourceDirs.length + 1];
            result[0] = appInfo.sourceDir;
            System.arraycopy(appInfo.splitSourceDirs, 0, result, 1, appInfo.splitSourceDirs.length);
        } else {
            result = new String[] { appInfo.sourceDir };
        }

        return result;
    }

	public static class ApkLibraryEntry {
		public ZipFile zipFile;
		public ZipEntry zipEntry;

		public ApkLibraryEntry(ZipFile zipFile, ZipEntry zipEntry) {
			this.zipFile = zipFile;
			this.zipEntry = zipEntry;
		}
	}
}
