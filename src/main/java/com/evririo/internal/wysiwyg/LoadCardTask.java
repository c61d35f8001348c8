/*
 * Unpacks a card archive on a pool thread, parses its layout JSON and its optional properties and
 * contact JSON, and reports the outcome to subclass callbacks on the UI thread. onBackgroundThread
 * keeps its results in fields and returns null. Any exception thrown there or in onTaskStarted is
 * stored in e. onPostExecute calls exactly one of onException, onSuccess or onFail, checking for
 * an exception first and a layout second, and always calls onTaskFinished after that. For a
 * temporary archive, the card is also copied into the cards directory with a fresh properties
 * file. It is then re-zipped, and the temporary files are deleted.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.os.AsyncTask;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.model.ContactWrapper;

public abstract class LoadCardTask extends AsyncTask<File, Integer, Void> {

    public static final String COMPANY_CARD_KEY = "companyCard";

    private final Context context;
    /**
     * Holds the exception from onPreExecute or doInBackground; a later one replaces an earlier
     * one, and non-null routes the result to onException.
     */
    private Exception e;
    private CardLayout cardLayout;
    private ContactWrapper contact;
    private boolean forceDownload;
    /**
     * Set only when a properties file is read successfully; it stays false otherwise.
     */
    private boolean hasToUpdate;

    public LoadCardTask(Context context, boolean forceDownload) {
        this.context = context;
        this.forceDownload = forceDownload;
        e = null;
    }

    @Override
    protected final void onPreExecute() {
        // A failing hook is stored rather than thrown, so the background work still runs and the
        // failure is reported in onPostExecute.
        try {
            onTaskStarted();
        } catch (Exception e1) {
            e = e1;
        }
    }

    public void onTaskStarted() {
    }

    @Override
    protected final Void doInBackground(File... params) {
        try {
            onBackgroundThread(params);
        } catch (Exception e1) {
            e = e1;
        }
        return null;
    }

    public CardLayout onBackgroundThread(File... params) throws Exception {
        boolean temp = false;

        // Only the first file is used; an empty array throws ArrayIndexOutOfBoundsException, which
        // doInBackground stores.
        File zip = params[0];

		/*
         * Unzip next to the archive, or into a "temp" subdirectory for temporary archives.
		 */
        File unzipDirectory = zip.getParentFile();
        // For example, cards/temp.bc unpacks into cards/temp/, while any other archive unpacks
        // into its own parent directory.
        if (zip.getAbsolutePath().endsWith("temp.bc")) {
            temp = true;
            unzipDirectory = new File(unzipDirectory, "temp");
        }
        FileManager.unzip(zip, unzipDirectory);
        File propertiesJsonFile = new File(unzipDirectory, "properties_json.txt");
        if (propertiesJsonFile.exists()) {
            HashMap<String, String> properties = readCardProperties(propertiesJsonFile);
            // The read helpers return null instead of throwing on a read or parse failure, so each
            // JSON file is tried up to three times by checking for null.
            if (properties == null) {
                properties = readCardProperties(propertiesJsonFile);
                if (properties == null) {
                    properties = readCardProperties(propertiesJsonFile);
                }
            }
            if (properties != null) {
                String versionString = properties.get("version");
                // A missing version key gives null, which hasToUpdate treats as needing no update.
                hasToUpdate = hasToUpdate(versionString);
            }
        }
		/*
		 * Read card layout JSON.
		 */
        File cardJsonFile = new File(unzipDirectory, "card_json.txt");
        // The layout file is read without an exists check; if it is missing, all three reads
        // return null and the task ends in onFail unless an exception was stored.
        cardLayout = readCardLayout(cardJsonFile);
        if (cardLayout == null) {
            Logger.w("cardLayout is NULL after first PASS !");
            cardLayout = readCardLayout(cardJsonFile);
            if (cardLayout == null) {
                cardLayout = readCardLayout(cardJsonFile);
            }
        }

        /*
		 * Read contact JSON.
		 */
        File contactJsonFile = new File(unzipDirectory, "contact_json.txt");
        if (contactJsonFile.exists()) {
            contact = readContact(contactJsonFile);
            if (contact == null) {
                contact = readContact(contactJsonFile);
                if (contact == null) {
                    contact = readContact(contactJsonFile);
                }
            }
            // A contact file that exists but does not parse is an error, while a missing contact
            // file is simply skipped.
            if (contact == null) {
                throw new JsonParseException("Exception while parsing contact json");
            }
            
            /*
			 * Create card persistent storage.
			 */
            if (temp) {

                ContactWrapper oldContact = BcbDAO.getInstance(context).getContactByCardId(contact.getCardId());
                // Copying is skipped when the archive's card id matches a stored, not-deleted card
                // that isOwner marks as owned, unless forceDownload is set.
                if (!forceDownload && oldContact != null && !oldContact.isDeletedSafe() && oldContact.getCardId() != null && contact.getCardId() != null && oldContact.isOwner() && oldContact.getCardId().equals(contact.getCardId())) {
                    Logger.d("trying to unpack card that we own");
                } else {
                    File cardsDirectory = new File(BcbApplication.getNewBusinessCardsDirectory(context));
                    File destFile = new File(cardsDirectory, contact.getArchiveUrl());
                    // The archive URL comes from the archive's own contact JSON, so the resolved
                    // destination must lie inside the cards directory before anything is written
                    // there.
                    if (!isInsideDirectory(cardsDirectory, destFile)) {
                        throw new IOException("Archive path outside of cards directory: " + contact.getArchiveUrl());
                    }
                    // The whole archive is extracted next to destFile, into the directory that is
                    // re-zipped below.
                    FileManager.unzip(zip, destFile.getParentFile());

                    try {
                        Gson gson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls().create();
                        // Replaces the extracted properties file with SaveCardTask's current
                        // properties map; an IOException here is only logged and the re-zip still
                        // runs.
                        File newPropertiesJsonFile = new File(destFile.getParentFile(), "properties_json.txt");
                        String propertiesJson = gson.toJson(SaveCardTask.getPropertiesMap());
                        FileOutputStream outStream = new FileOutputStream(newPropertiesJsonFile);
                        outStream.write(propertiesJson.getBytes("UTF-8"));
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The directory holding the new properties is zipped into destFile, and only
                    // then are the temporary directory and archive deleted.
                    FileManager.zipDirectory(destFile.getParentFile(), destFile, false);
                    FileManager.deleteDirectory(unzipDirectory);
                    FileManager.deleteFile(zip.getAbsolutePath());
                }
            }
        }
        return null;
    }

    /**
     * Comparing canonical paths resolves ".." segments and symbolic links; the added trailing
     * separator stops a sibling such as /data/cards2/x from passing as inside /data/cards.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * True only for an integer strictly greater than SaveCardTask.CARD_VERSION_VALUE; null or
     * non-numeric input is logged and gives false.
     */
    public static boolean hasToUpdate(String versionString) {
        try {
            Integer version = Integer.parseInt(versionString);
            if (version > SaveCardTask.CARD_VERSION_VALUE) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Boolean.parseBoolean does not throw and returns true only for "true" in any letter case, so
     * any other non-null string gives false.
     */
    public static boolean isCompanyCard(String companyCardString) {
        if (companyCardString != null) {
            Logger.i("companyCard is not null");
            try {
                boolean companyCard = Boolean.parseBoolean(companyCardString);
                return companyCard;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Decodes the file as UTF-8 and joins its lines with no separator before parsing; any failure,
     * including a missing file, is caught and yields null, so the declared exceptions are never
     * thrown.
     */
    public static ContactWrapper readContact(File contactJsonFile) throws FileNotFoundException, UnsupportedEncodingException {
        ContactWrapper contact = null;
        try {
            Gson contactGson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls().create();
            FileInputStream contactFis = new FileInputStream(contactJsonFile);
            BufferedReader contactReader = new BufferedReader(new InputStreamReader(contactFis, "UTF-8"));
            StringBuilder contactJsonBuilder = new StringBuilder();
            String line;
            while ((line = contactReader.readLine()) != null) {
                contactJsonBuilder.append(line);
            }
            contactReader.close();
            String contactJson = contactJsonBuilder.toString();
            Logger.i("contactJson = " + contactJson);
            contact = contactGson.fromJson(contactJson, ContactWrapper.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    public static CardLayout readCardLayout(File cardJsonFile) throws FileNotFoundException, UnsupportedEncodingException {
        CardLayout cardLayout = null;
        try {
            Gson cardGson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls().create();
            // Unlike readContact, FileReader decodes with the platform default charset instead of
            // forcing UTF-8.
            BufferedReader cardReader = new BufferedReader(new FileReader(cardJsonFile));
            StringBuilder cardLayoutJsonBuilder = new StringBuilder();
            String line;
            while ((line = cardReader.readLine()) != null) {
                cardLayoutJsonBuilder.append(line);
            }
            cardReader.close();
            String cardLayoutJson = cardLayoutJsonBuilder.toString();
            Logger.i("cardLayoutJson = " + cardLayoutJson);
            cardLayout = cardGson.fromJson(cardLayoutJson, CardLayout.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardLayout;
    }

    public static HashMap<String, String> readCardProperties(File propertiesJsonFile) throws FileNotFoundException, UnsupportedEncodingException {
        HashMap<String, String> properties = null;
        try {
            Gson propertiesGson = new Gson();
            BufferedReader propertiesReader = new BufferedReader(new FileReader(propertiesJsonFile));
            StringBuilder propertiesLayoutJsonBuilder = new StringBuilder();
            String line;
            while ((line = propertiesReader.readLine()) != null) {
                propertiesLayoutJsonBuilder.append(line);
            }
            propertiesReader.close();
            String propertiesJson = propertiesLayoutJsonBuilder.toString();
            Logger.i("propertiesJson = " + propertiesJson);
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a HashMap of
            // String to String.
            Type propertiesTypeToken = new TypeToken<HashMap<String, String>>() {
            }.getType();
            properties = propertiesGson.fromJson(propertiesJson, propertiesTypeToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // A stored exception takes precedence even when a layout was read; otherwise a non-null
        // layout means success, and onFail always receives a null layout.
        if (e != null) {
            try {
                e.printStackTrace();
                onException(e, hasToUpdate);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (cardLayout != null) {
            try {
                onSuccess(cardLayout, contact, hasToUpdate);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            try {
                onFail(cardLayout, contact);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Runs after the chosen callback even if that callback threw, because each callback is
        // wrapped in its own try.
        try {
            onTaskFinished(cardLayout, contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTaskFinished(CardLayout result, ContactWrapper contact) {
    }

    public abstract void onSuccess(CardLayout result, ContactWrapper contact, boolean hasToUpdate);

    public abstract void onException(Exception e1, boolean hasToUpdate);

    public abstract void onFail(CardLayout result, ContactWrapper contact);

    public void execute(File zip) {
        // Runs on the shared thread pool instead of the default serial executor, so several loads
        // can run at the same time.
        super.executeOnExecutor(THREAD_POOL_EXECUTOR, new File[]{zip});
    }
}
