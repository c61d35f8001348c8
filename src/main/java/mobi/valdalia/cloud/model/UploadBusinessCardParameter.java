/*
 * Turns a contact and an account ID into the string form fields of a business-card upload, and
 * locates the card's file on disk. getParameters builds a new map on each call. getBcFile resolves
 * the contact's archive URL against the new-cards directory.
 */
package mobi.valdalia.cloud.model;

import android.content.Context;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.network.Parameter;

import java.io.File;
import java.util.HashMap;

import mobi.valdalia.model.ContactWrapper;

public class UploadBusinessCardParameter implements Parameter {

    private final ContactWrapper contact;
    private final Long accountId;

    public UploadBusinessCardParameter(ContactWrapper contact, Long accountId) {
        this.contact = contact;
        this.accountId = accountId;
    }

    @Override
    public HashMap<String, String> getParameters() {
        // contact, accountId and the contact's ocr and scanned flags are dereferenced without
        // checks, so all of them must be non-null here.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put( "externalId", contact.getCardId() );
        // Owner contacts upload as PERSONAL and all other contacts as CONTACT.
        params.put( "cardType", contact.isOwner() ? "PERSONAL" : "CONTACT" );
        params.put( "accountId", accountId.toString() );
        params.put( "ocr", contact.isOcr().toString() );
        params.put( "scanned", contact.isScanned().toString() );
        // A missing received date is sent as an empty string, while the optional name, company and
        // cloud ID fields below are left out of the map entirely.
        params.put( "receivedDate", contact.getReceivedDate() != null ? contact.getReceivedDate().toString() : "" );
        params.put( "googleContactId", contact.getGoogleContactId() != null ? contact.getGoogleContactId().toString() : null );

        if( contact.getUserName() != null ) {
            params.put( "firstName", contact.getUserName() );
        }
        if( contact.getUserSurname() != null ) {
            params.put( "lastName", contact.getUserSurname() );
        }
        if( contact.getCompanyName() != null ) {
            params.put( "companyName", contact.getCompanyName() );
        }
        if( contact.getCloudId() != null ) {
            params.put( "cloudId", contact.getCloudId() );
        }
        return params;
    }

    public File getBcFile( Context context ) {
        return new File( BcbApplication.getNewBusinessCardsDirectory( context ), contact.getArchiveUrl() );
    }

}
