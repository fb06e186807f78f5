/*
 * File helpers for deck folders and imports: copying, moving and deleting, reading and writing
 * UTF-8 text, listing a folder's files by a name pattern, and turning the URI text of a picked
 * or downloaded file (content:, file: or a plain path) into a File or an input stream. An .apkg
 * package is a zip and is unpacked into a deck folder. Most helpers return false or null on
 * failure instead of throwing.
 */
package me.i38.anki.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.i38.anki.MainApplication;
import me.i38.anki.ProgressListener;

public class FileUtils {

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Writes the stream to the target file and closes the stream.
	 */
	public static boolean copyStream(InputStream in, File target) {
		try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
			pipe(input, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unpacks a zip stream, such as an .apkg package, into the folder and closes the stream. The
	 * running total of bytes written is published as a file size, e.g. 1.5 K.
	 */
	public static void copyStream(InputStream in, File folder, ProgressListener listener) throws IOException {
		long written = 0;
		byte[] buffer = new byte[8192];
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					for (int len; (len = zip.read(buffer)) != -1;) {
						out.write(buffer, 0, len);
						written += len;
						listener.publishMessage(ActivityUtils.formatFileSize(written));
					}
				}
			}
		}
	}

	public static boolean copy(File from, File to) {
		try {
			return copyStream(new FileInputStream(from), to);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Renames, or copies and deletes when renaming fails (e.g. across file systems). The fallback
	 * only works for plain files, so a folder that can't be renamed gives false.
	 */
	public static boolean move(File from, File to) {
		return from.renameTo(to) || (copy(from, to) && from.delete());
	}

	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	/**
	 * Returns the file's text decoded as UTF-8, or null when it is missing or unreadable.
	 */
	public static String readText(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pipe(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeText(File file, String text) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The folder's plain files whose whole name matches the regex; never null, so a missing
	 * folder gives an empty array.
	 */
	public static File[] findFiles(File dir, final String regex) {
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().matches(regex);
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * The name without its last extension, e.g. deck for deck.apkg; a name starting with its only
	 * dot is kept whole. A null file gives null.
	 */
	public static String getBaseName(File file) {
		if (file == null) {
			return null;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * A file: URI or a plain path gives that file. A content: URI gives a File of its display name,
	 * or of its last path segment when the provider has none, which is only good for naming; null
	 * when neither exists.
	 */
	public static File toFile(String uriText) {
		Uri uri = Uri.parse(uriText);
		if ("content".equals(uri.getScheme())) {
			String name = ActivityUtils.queryColumn(MainApplication.getContext(), uri, "_display_name", null, null);
			if (CardDataUtils.isEmpty(name)) {
				name = uri.getLastPathSegment();
			}
			return name == null ? null : new File(name);
		}
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		return new File(uriText);
	}

	/**
	 * Opens content: URIs through the content resolver, and file: URIs and plain paths as files.
	 * Returns null when the stream can't be opened.
	 */
	public static InputStream openUriStream(Uri uri) {
		try {
			if ("content".equals(uri.getScheme())) {
				return MainApplication.getContext().getContentResolver().openInputStream(uri);
			}
			return new FileInputStream(toFile(uri.toString()));
		} catch (Exception e) {
			return null;
		}
	}

	public static InputStream openStream(String uriText) {
		return openUriStream(Uri.parse(uriText));
	}
}
