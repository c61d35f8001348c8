/*
 * Serializes a card layout, its contact and a version map to JSON, writes them as three UTF-8 text
 * files in a per-contact folder under the new-cards directory, and zips that folder into a .bc
 * file on a background thread. Unless onlySaveFile is set, it then inserts the contact through the
 * DAO and stores the returned id on it. An exception from onTaskStarted or the background work is
 * kept in one field, and onPostExecute routes it to onInsufficientStorage for IOException or
 * onException otherwise. With no exception it calls onSuccess or onFail, and onTaskFinished runs
 * last in every case.
 */
package com.evririo.internal.wysiwyg;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.model.ContactWrapper;

public abstract class SaveCardTask extends
		AsyncTask<CardLayout, Integer, File> {

	/**
	 * Key and value of the only entry written to properties_json.txt.
	 */
	public static final String CARD_VERSION_KEY = "version";
	public static final Integer CARD_VERSION_VALUE = 4;

	private final String directoryName;
	/**
	 * Holds the last exception caught before or during the background work; a failure in
	 * onBackgroundThread overwrites one from onTaskStarted, and any non-null value here makes
	 * onPostExecute skip onSuccess even if the zip was written.
	 */
	private Exception e;
	private final Context context;
	private final ContactWrapper contact;
	private final boolean fromEditor;
	private boolean onlySaveFile;

	
	public SaveCardTask(Context context, ContactWrapper contact,
			boolean fromEditor) {
		// Read once at construction, so a null contact fails here; the same value names both the
		// folder and the .bc file.
		directoryName = contact.getDirectoryUrl();
		e = null;
		this.context = context;
		this.contact = contact;
		this.fromEditor = fromEditor;
		this.onlySaveFile = false;
	}

	public SaveCardTask(Context context, ContactWrapper contact,
			boolean fromEditor,	boolean onlySaveFile) {
		this(context, contact, fromEditor);
		this.onlySaveFile = onlySaveFile;
	}


	@Override
	protected final void onPreExecute() {
		try {
			onTaskStarted();
		} catch (Exception e) {
			this.e = e;
		}
	}

	@Override
	protected final File doInBackground(CardLayout... params) {
		File result = null;

		try {
			// An empty params array throws ArrayIndexOutOfBoundsException at params[0], which is
			// kept in e and ends in onException.
			result = onBackgroundThread(params);
		} catch (Exception e) {
			this.e = e;
		}

		return result;
	}

	/**
	 * Public and not final, so a subclass may replace it; this version returns the zip file or
	 * throws, and never returns null.
	 */
	public File onBackgroundThread(CardLayout... params) throws Exception {

		CardLayout cardLayout = params[0];
		
		// Draggable values go through their own serializer, and serializeNulls writes null fields
		// as explicit nulls instead of dropping them.
		Gson gson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls()
				.create();

		String cardLayoutJson = gson.toJson(cardLayout);
		String contactJson = gson.toJson(contact);
		String propertiesJson = gson.toJson(getPropertiesMap());

		Logger.i("cardLayoutJson = " + cardLayoutJson);
		Logger.i("contactJson = " + contactJson);
		Logger.i("propertiesJson = " + propertiesJson);

		File zipContentDir = new File(
				BcbApplication.getNewBusinessCardsDirectory(context),
				directoryName);

		// The result is ignored; if the folder cannot be made, the first FileOutputStream throws
		// and the task ends on the IOException path.
		zipContentDir.mkdirs();

		File cardJsonFile = new File(zipContentDir, "card_json.txt");
		File contactJsonFile = new File(zipContentDir, "contact_json.txt");
		File propertiesJsonFile = new File(zipContentDir,
				"properties_json.txt");

		// Each write failure is printed and rethrown, so the task stops and the IOException
		// reaches onInsufficientStorage.
		try {
			FileOutputStream outStream = new FileOutputStream(cardJsonFile);
			try {
				outStream.write(cardLayoutJson.getBytes("UTF-8"));
			} finally {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		try {
			FileOutputStream outStream = new FileOutputStream(contactJsonFile);
			try {
				outStream.write(contactJson.getBytes("UTF-8"));
			} finally {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		try {
			FileOutputStream outStream = new FileOutputStream(
					propertiesJsonFile);
			try {
				outStream.write(propertiesJson.getBytes("UTF-8"));
			} finally {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// The archive sits inside the folder it is built from, e.g. directory name "abc" gives
		// abc/abc.bc next to the three text files.
		File zipFile = new File(zipContentDir, directoryName + ".bc");

		Logger.d("zipContentDir = " + zipContentDir.getAbsolutePath());
		Logger.d("zipFile = " + zipFile.getAbsolutePath());

		try {
			FileManager.zipDirectory(zipContentDir, zipFile, true);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// The insert runs only after the zip succeeds, so a failed write adds no row; with
		// onlySaveFile true the contact id is left as it was.
		if (!onlySaveFile) {
			BcbDAO dao = BcbDAO.getInstance(context);
			long lastInsertId = dao.insertContact(contact, fromEditor);
			contact.setContactId(lastInsertId);
		}

		return zipFile;
	}

	/**
	 * With version 4 this serializes to {"version":"4"}, the value stored as a string rather than
	 * a number.
	 */
	public static HashMap<String, String> getPropertiesMap() {
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put(CARD_VERSION_KEY, CARD_VERSION_VALUE.toString());
		return properties;
	}

	@Override
	protected final void onPostExecute(File result) {

		// Runs on the UI thread; each callback has its own try, so an exception from a subclass
		// handler is only printed and cannot stop onTaskFinished.
		if (e != null) {
			try {
				e.printStackTrace();

				if (e instanceof IOException)
					onInsufficientStorage((IOException) e);
				else
					onException(e);
			} catch (Exception chainedException) {
				chainedException.printStackTrace();
			}
		} else if (result != null) {
			try {
				onSuccess(result);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		} else {
			// Reached only with no recorded exception and a null result, so onFail always receives
			// null.
			try {
				onFail(result);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		try {
			onTaskFinished(result);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Empty hook called after every outcome with the same result the other callbacks saw.
	 */
	public void onTaskFinished(File result) {
	}

	public abstract void onTaskStarted();

	public abstract void onInsufficientStorage(IOException e);

	public abstract void onSuccess(File file);

	public abstract void onException(Exception e);

	public abstract void onFail(File file);

	/**
	 * A call with one CardLayout picks this method over AsyncTask's varargs execute, and the
	 * shared thread pool lets several save tasks run at once rather than one after another.
	 */
	@TargetApi(11)
	public void execute(CardLayout cardLayout) {
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardLayout);
	}

	public ContactWrapper getContact() {
		return contact;
	}

}
