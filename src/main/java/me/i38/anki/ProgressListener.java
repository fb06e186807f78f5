/*
 * Imports a deck off the UI thread. importFile does one of two things and leaves its outcome in
 * errorMessageId, deckName and mediaMap. It either unpacks a package into a deck folder or decodes
 * delimited text for BookManager.importCards. finishImport later reads those fields on the UI
 * thread, registers the deck only when errorMessageId is 0, and shows a dialog. Progress text goes
 * through publishMessage to updateProgress, which prefixes it with the string chosen by
 * progressMessageId.
 */
package me.i38.anki;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.FileUtils;
import me.i38.anki.util.MapUtils;

public class ProgressListener extends AsyncTask {
	private MainActivity activity;
	private int errorMessageId = 0, progressMessageId = 0;
	private String deckName;
	public ProgressListener(MainActivity activity) {
		this.activity = activity;
	}
	Map<String, Object> mediaMap = new HashMap<String, Object>();
	/**
	 * Picks a charset for raw text. A leading UTF-8 byte-order mark is stripped and the rest is
	 * decoded as UTF-8. Otherwise the code looks for a byte pair that valid UTF-8 cannot contain:
	 * a byte from 0xC0 to 0xFE followed by 0x40 to 0x7E or by another 0xC0 to 0xFE byte. If one is
	 * found, the text is decoded as GBK. For example, C4 E3 selects GBK, while C4 80 does not.
	 */
	private String decodeText(byte[] bytes) throws UnsupportedEncodingException {
		if (bytes.length >= 3 && ((bytes[0] & 0xff) == 0xef) && ((bytes[1] & 0xff) == 0xbb) && ((bytes[2] & 0xff) == 0xbf)) {
			return new String(bytes, 3, bytes.length - 3, "utf-8");
		} else {
			boolean gbk = false;
			// The scan is capped at 500000 pairs. For shorter input it stops one byte early
			// because each step reads bytes[i + 1], and empty input gives -1, so the loop is
			// skipped.
			int length = bytes.length > 500000 ? 500000 : (bytes.length - 1);
			for (int i = 0; i < length; ++i) {
				int current = bytes[i] & 0x0ff;
				int next = bytes[i + 1] & 0x0ff;
				if (current >= 0xc0 && current <= 0xfe && next >= 0x40 && next <= 0x7e) {
					gbk = true;
					break;
				} else if (current >= 0xc0 && current <= 0xfe && next >= 0xc0 && next <= 0xfe) {
					gbk = true;
					break;
				}
			}
			return new String(bytes, gbk ? "gbk" : "utf-8");
		}
	}

	/**
	 * params holds the path, the type code (a for a package, c for text) and an optional deck
	 * name. A null name is derived from the file's base name.
	 */
	protected Void importFile(String... params) {
		String filePath = params[0];
		String fileType = params[1];
		deckName = params[2] == null ? MapUtils.sanitizeName(FileUtils.getBaseName(
				FileUtils.toFile(filePath))) : params[2];
		InputStream is = FileUtils.openStream(filePath);
		if (is != null) {
			if ("a".equals(fileType)) {
				if ((deckName = BookManager.getInstance().resolveUniqueName(deckName)) == null) {
					errorMessageId = R.string.import_book_alreay_exist;
				} else {
				File parentPath = ActivityUtils.getDeckFile(deckName);
				parentPath.mkdirs();
				// Set before the work, so any exception or an unexpected folder layout leaves this
				// error. It is cleared only when exactly one file matching .*anki2 and a plain
				// media file exist.
				errorMessageId = R.string.anki_file_error;
				try {
					progressMessageId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.importing_android11 : R.string.importing;
					FileUtils.copyStream(is, parentPath, this);
					File[] anki2Files = FileUtils.findFiles(parentPath,".*anki2");
					File mediaFile = new File(parentPath, "media");
					if (anki2Files.length == 1 && mediaFile.isFile()) {
						mediaMap = ActivityUtils.parseJson(FileUtils.readText(mediaFile), new HashMap<String, Object>());
						errorMessageId = 0;
					} 
				} catch (Exception e) {
					Log.e("ankilog", "import anki", e);
				}
				}
			}  else if ("c".equals(fileType)) {
				deckName = TextUtils.isEmpty(deckName) ? BookManager.getInstance().resolveUniqueName(deckName) : deckName;
				errorMessageId = R.string.csv_error;
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					progressMessageId = R.string.downloading;
					byte[] buffer = new byte[1024];
					// Buffers the whole input in memory in 1024-byte chunks and reports the
					// running size after each chunk, e.g. 1536 bytes shows as 1.5 K.
					for (int len = -1; (len = is.read(buffer)) != -1;) {
						baos.write(buffer, 0, len);
						publishMessage(ActivityUtils.formatFileSize(baos.size()));
					}
					is.close();
					progressMessageId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.importing_android11 : R.string.importing;
					try (Reader reader = new StringReader(decodeText(baos.toByteArray()))) {
						if (BookManager.getInstance().importCards(deckName, reader, this)) {
							errorMessageId = 0;
						}
					}
				} catch (Exception e) {
					Log.e("ankilog", "import csv", e);
				}				
			} 
		} else {
			errorMessageId = R.string.input_file_error;
		}
		try {
			if (is != null) is.close();
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	public void publishMessage(String message) {
		// Wrapping the message in an explicit String array keeps the runtime array type String[],
		// which the cast in onProgressUpdate relies on.
		this.publishProgress(new String[]{message});
	}
	
	/**
	 * Dismissal failures are swallowed so the result is still reported. When addBook returns
	 * false, no dialog appears.
	 */
	protected void finishImport(Void v) {
		super.onPostExecute(v);
		try {
			activity.downloadDialog.dismiss();
		} catch (Exception e) {
			// ignore
		}
		if (errorMessageId == 0) {
			if (BookManager.getInstance().addBook(deckName, mediaMap)) {
				ActivityUtils.showMessageDialog(activity, R.string.import_book_success);
				if (MainApplication.getPrefs().getBoolean("main_switch",true)) {
					try {
						MainJob.doJobWork();
					} catch (Exception e) {
						// ignore
					}
				}
				activity.refreshDecks();
			}
		} else {
			ActivityUtils.showMessageDialog(activity, errorMessageId);
		}
	}

	protected void updateProgress(String... progress) {
		// Relies on progressMessageId being set before the first publish, which importFile does
		// ahead of every copy or read loop.
		activity.downloadDialog.setMessage(activity.getString(progressMessageId)+"..." + progress[0]);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// execute's varargs arrive as an Object[], so they are copied into the String[] importFile takes.
		return importFile(java.util.Arrays.copyOf(args, args.length, String[].class));
	}
	@Override
	protected void onPostExecute(Object result) {
		finishImport((Void)result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.downloadDialog.show();
		activity.downloadDialog.setMessage(MainApplication.getFormattedString(R.string.wait));
	}
	@Override
	protected void onProgressUpdate(Object[] progress) {
		updateProgress((String[])progress);
	}
}
