/*
 * Binds contacts to list rows that show a business card image and a name label, groups the rows
 * under sticky letter headers and filters them by free text. The sort passed to setSort drives the
 * order of name parts in the label, the header letter and id, and whether headers are collapsed.
 * In landscape a row can show the card's front or back; the swipe methods toggle a per-position
 * flip state in rotated, and every bind applies it again. CardsFilter keeps the full list and
 * swaps the adapter's items for the matching subset, and setItems keeps both lists in step.
 */
package mobi.valdalia.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.common.imageloader.ImageDownloader;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.widget.BaseAdapter;
import com.evririo.internal.wysiwyg.AnimateRotationTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Contacts list adapter. Base class for contacts and business card lists
 *
 * @param <T> type of the listed contacts
 */
public class ContactsListAdapter<T extends ContactWrapper> extends BaseAdapter<T> implements StickyListHeadersAdapter, Filterable {

    /**
     * Created lazily by getFilter. Until then it is null, so setItems has no filter copy to
     * update.
     */
    private ContactsListAdapter<T>.CardsFilter cardsFilter;
    /**
     * Null until setSort is called. While it is null, labels use name order, every header id is 0,
     * and headers keep wrap-content height with their text left unset.
     */
    private ContactWrapper.ContactsSort contactSort;
    private String businessCardsPath;
    /**
     * When true, rows are bound without card images. Only removeImages and restoreImages change
     * it.
     */
    private boolean removeImages = false;
    /**
     * Portrait rows use the base class options; landscape rows use options that skip the disc and
     * memory caches.
     */
    private final DisplayImageOptions portraitOptions = getDisplayImageOptions();
    private final DisplayImageOptions landscapeOptions = getLandscapeDisplayImageOptions();

    //map for storing front/back state for displayed card
    private final SparseBooleanArray rotated = new SparseBooleanArray();

    public ContactsListAdapter(Activity activity, List<T> items) {
        super(activity, items);
        // The cards directory is resolved once here, and every row's image file is looked up
        // relative to it.
        businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(activity);
    }

    /**
     * Copies the library defaults, then decodes with power-of-two downsampling, shows the bitmap
     * plainly and caches it neither on disc nor in memory.
     */
    protected DisplayImageOptions getLandscapeDisplayImageOptions() {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cloneFrom(ImageDownloader.getDefaultOptions());
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        options.cacheOnDisc(false);
        options.cacheInMemory(false);
        options.displayer(new SimpleBitmapDisplayer());
        return options.build();
    }


    @Override
    public long getItemId(int position) {
        // Falls back to the position when the item or its contact id is null; for example, a
        // contact without an id at position 4 gets id 4.
        long contactId = position;
        T item = getItem(position);
        if (item != null && item.getContactId() != null) {
            contactId = item.getContactId();
        }
        return contactId;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.item_contacts_list, parent, false);
        }
        // imageBack may be absent from the inflated layout, so every use of it below is
        // null-checked.
        ImageView image = (ImageView) v.findViewById(R.id.image);
        ImageView imageBack = (ImageView) v.findViewById(R.id.imageBack);
        // Binding assumes the item at this position is non-null.
        T item = getItem(position);

        if (!removeImages) {
            image.setBackgroundColor(halfTransparentBackgroundColor);
            //fall back to the bitmap stored in the card's directory
            File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
            // Example: if cardBitmapUrl names a file missing from the cards directory, the path
            // becomes <dir>/<directoryUrl>/bitmap. The second file is not checked for existence.
            if (!bitmapFile.exists()) {
                bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
            }
            //show front/back or whole card
            String cardPath = bitmapFile.getAbsolutePath();
            // The landscape flag comes from a resource boolean, so it follows the current
            // configuration.
            if (context.getResources().getBoolean(R.bool.landscape)) {
                //show front and back
                boolean showingBack = rotated.get(position, false);
                // Positions never flipped default to the front. Visibility and rotation are reset
                // on every bind because a recycled view may still hold another row's flip state.
                if (showingBack) {
                    image.setVisibility(View.INVISIBLE);
                    image.setRotationX(180);
                } else {
                    image.setRotationX(0);
                    image.setVisibility(View.VISIBLE);
                }
                // The path becomes a URI by prefixing file:/. The back face is read from the same
                // path with Back appended, so .../bitmap becomes .../bitmapBack.
                ImageDownloader.downloadImage("file:/" + cardPath, image, landscapeOptions, context);
                //back
                if (imageBack != null) {
                    imageBack.setBackgroundColor(halfTransparentBackgroundColor);
                    if (showingBack) {
                        imageBack.setRotationX(0);
                        imageBack.setVisibility(View.VISIBLE);
                    } else {
                        imageBack.setVisibility(View.INVISIBLE);
                        imageBack.setRotationX(180);
                    }
                    ImageDownloader.downloadImage("file:/" + cardPath + "Back", imageBack, landscapeOptions, context);
                }
            } else {
                //front only
                image.setRotationX(0);
                // Portrait shows only the front, so any rotation left on a recycled view by a
                // landscape flip is undone.
                image.setVisibility(View.VISIBLE);
                ImageDownloader.downloadImage("file:/" + cardPath, image, portraitOptions, context);
            }
        } else {
            //images removed: clear front and back
            image.setBackgroundDrawable(null);
            // Both the background and the image are cleared, so a recycled view shows no leftover
            // card while images are removed.
            image.setImageDrawable(null);
            if (imageBack != null) {
                imageBack.setBackgroundDrawable(null);
                imageBack.setImageDrawable(null);
            }
        }

        TextView text = (TextView) v.findViewById(R.id.text);
        // Layouts without a text view skip the label.
        if (text != null) {
            setTextLabel(item, text);
        }
        return v;
    }

    /**
     * Starts the flip animation on both faces at once on the shared thread pool, then records the
     * new face. Example: at a position never flipped, showingBack is false, so the front is
     * animated with false and the back with true, and the position is then stored as showing the
     * back. Rows lacking either face are ignored and keep their state.
     */
    public void onTopToBottomSwipe(int position, final View v) {
        if (v != null) {
            View front = v.findViewById(R.id.image);
            View back = v.findViewById(R.id.imageBack);
            if (front != null && back != null) {
                boolean showingBack = rotated.get(position, false);
                new AnimateRotationTask(front, showingBack, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AnimateRotationTask(back, !showingBack, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                //toggle front/back state
                rotated.put(position, showingBack ? false : true);
            }
        }
    }

    /**
     * Works like onTopToBottomSwipe, except that true is passed as the third AnimateRotationTask
     * argument. The stored state is toggled the same way.
     */
    public void onBottomToTopSwipe(int position, final View v) {
        if (v != null) {
            View front = v.findViewById(R.id.image);
            View back = v.findViewById(R.id.imageBack);
            if (front != null && back != null) {
                boolean showingBack = rotated.get(position, false);
                new AnimateRotationTask(front, showingBack, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AnimateRotationTask(back, !showingBack, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                //toggle front/back state
                rotated.put(position, showingBack ? false : true);
            }
        }
    }

    /**
     * Decoding options at full resolution (sample size 1), with purgeable and shareable input.
     */
    private BitmapFactory.Options getOptions() {
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inInputShareable = true;
        decodingOptions.inPurgeable = true;
        decodingOptions.inSampleSize = 1;
        return decodingOptions;
    }

    /**
     * Builds the label from the name parts in the order the sort requires. Example: name Anna,
     * surname Nowak and company Acme give "Nowak Anna, Acme" under USER_SURNAME, "Acme, Anna
     * Nowak" under COMPANY_NAME and "Anna Nowak, Acme" otherwise. If both name parts are null or
     * the name part is empty, the label is empty even when a company name exists.
     */
    public void setTextLabel(T item, TextView text) {
        String userName = item.getUserName();
        String userSurname = item.getUserSurname();
        String companyName = item.getCompanyName();
        String userNameAndSurname = "";
        if (userName != null && userSurname != null) {
            if (contactSort == ContactWrapper.ContactsSort.USER_SURNAME) {
                userNameAndSurname = userSurname + " " + userName;
            } else {
                userNameAndSurname = userName + " " + userSurname;
            }
        } else if (userName != null) {
            userNameAndSurname = userName;
        } else if (userSurname != null) {
            userNameAndSurname = userSurname;
        }
        if (userNameAndSurname.length() > 0 && companyName != null && companyName.length() > 0) {
            if (contactSort == ContactWrapper.ContactsSort.COMPANY_NAME) {
                text.setText(companyName + ", " + userNameAndSurname);
            } else {
                text.setText(userNameAndSurname + ", " + companyName);
            }
        } else {
            text.setText(userNameAndSurname);
        }
    }

    /**
     * Both toggles notify only when the flag actually changes, so repeated calls do not rebind the
     * list.
     */
    public void removeImages() {
        if (!removeImages) {
            removeImages = true;
            notifyDataSetChanged();
        }
    }

    public void restoreImages() {
        if (removeImages) {
            removeImages = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = getLayoutInflater().inflate(R.layout.item_contacts_header, parent, false);
        }
        TextView text = (TextView) v.findViewById(R.id.text);

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Time- and usage-based sorts have no letter groups, so their headers are squeezed to 1
        // pixel high rather than removed, since a header view is still needed for every position.
        if (contactSort == ContactWrapper.ContactsSort.MOST_USED || contactSort == ContactWrapper.ContactsSort.RECENTLY_ADDED
                || contactSort == ContactWrapper.ContactsSort.RECENTLY_USED) {
            lp.height = 1;
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Shows the uppercased first character of the field the list is sorted by, or an empty
            // header when that field is null or empty.
            if (contactSort == ContactWrapper.ContactsSort.COMPANY_NAME) {
                String companyName = getItem(position).getCompanyName();
                text.setText(companyName != null && companyName.length() > 0 ? companyName.toUpperCase().subSequence(0, 1) : "");
            }
            if (contactSort == ContactWrapper.ContactsSort.USER_NAME) {
                String userName = getItem(position).getUserName();
                text.setText(userName != null && userName.length() > 0 ? userName.toUpperCase().subSequence(0, 1) : "");
            }
            if (contactSort == ContactWrapper.ContactsSort.USER_SURNAME) {
                String userSurname = getItem(position).getUserSurname();
                text.setText(userSurname != null && userSurname.length() > 0 ? userSurname.toUpperCase().subSequence(0, 1) : "");
            }
        }
        // The params object is changed in place and set back so the new height takes effect on a
        // recycled view.
        v.setLayoutParams(lp);
        return v;
    }


    @Override
    public long getHeaderId(int position) {
        // The id is the code of the first uppercased character, so rows starting with the same
        // letter share one header. Example: surnames nowak and Nowak both give 'N', id 78, and a
        // null or empty field gives a space, id 32. Other sorts, a null sort and a null item give
        // 0, putting every such row under one header.
        long result = 0;
        T item = getItem(position);
        if (item != null) {
            if (contactSort == ContactWrapper.ContactsSort.COMPANY_NAME) {
                String companyName = item.getCompanyName();
                if (companyName != null && companyName.length() > 0) {
                    result = companyName.toUpperCase().subSequence(0, 1).charAt(0);
                } else {
                    result = ' ';
                }
            } else if (contactSort == ContactWrapper.ContactsSort.USER_SURNAME) {
                String userSurname = item.getUserSurname();
                if (userSurname != null && userSurname.length() > 0) {
                    result = userSurname.toUpperCase().subSequence(0, 1).charAt(0);
                } else {
                    result = ' ';
                }
            } else if (contactSort == ContactWrapper.ContactsSort.USER_NAME) {
                String userName = item.getUserName();
                if (userName != null && userName.length() > 0) {
                    result = userName.toUpperCase().subSequence(0, 1).charAt(0);
                } else {
                    result = ' ';
                }
            }
        }
        return result;
    }

    @Override
    public void setItems(List<T> items) {
        super.setItems(items);
        // Without this, the filter would keep searching the previous list, and clearing the query
        // would bring back stale items.
        if (cardsFilter != null) {
            cardsFilter.setOriginalItems(items);
        }
    }


    @Override
    public Filter getFilter() {
        // The first call takes the current items as the filter's base list.
        if (cardsFilter == null) {
            cardsFilter = new CardsFilter();
        }
        return cardsFilter;
    }

    private class CardsFilter extends Filter {

        /**
         * Matches any single character outside ASCII, which after decomposition includes the
         * separated accent marks.
         */
        private static final String REGULAR_EXPR = "[^\\p{ASCII}]";
        /**
         * The unfiltered list. The adapter's items field holds either this list or a filtered copy
         * of it.
         */
        private List<T> originalItems;

        public CardsFilter() {
            originalItems = getItems();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and only reads originalItems. A null or empty
            // query returns the original list itself, not a copy.
            FilterResults results = new FilterResults();
            int size = originalItems.size();
            if (constraint != null && constraint.length() != 0) {
                List<T> filteredItems = new ArrayList<T>();
                for (int i = 0; i < size; i++) {
                    T item = originalItems.get(i);
                    if (addToFiltered(item, constraint.toString())) {
                        filteredItems.add(item);
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                results.values = originalItems;
                results.count = size;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<T> newItems = (List<T>) results.values;
            // Compared by reference: publishing the unfiltered list while it is already shown
            // skips the rebind. Each filtered result is a new list, so it always triggers one.
            if (items != newItems) {
                items = newItems;
                notifyDataSetChanged();
            }
        }

        /**
         * Each space-separated word must match at least one field, and different words may match
         * different fields. Example: "anna   acme" becomes [anna, acme]; a contact named Anna at
         * Acme passes, while Anna at another company fails on acme. The loop stops at the first
         * word that matches nothing.
         */
        private boolean addToFiltered(T contact, String constraint) {
            // A query of only spaces trims to an empty string and splits into one empty word. That
            // word matches any contact with at least one non-null field, since every string
            // contains the empty string.
            String[] constraints = constraint.trim().replaceAll(" +", " ").split(" ");
            String companyName = contact.getCompanyName();
            String companyPhoneLandline = contact.getCompanyPhoneLandline();
            String companyPhoneMobile = contact.getCompanyPhoneMobile();
            String companyFax = contact.getCompanyFax();
            String companyWebsite = contact.getCompanyWebsite();
            String address = contact.getCompanyAddress();
            String city = contact.getCompanyCity();
            String country = contact.getCompanyCountry();
            String postcode = contact.getCompanyPostcode();
            String nip = contact.getCompanyNip();
            String companyEmail = contact.getCompanyEmail();
            String userEmail = contact.getUserEmail();
            String userCorpTitle = contact.getUserCorporateTitle();
            String userName = contact.getUserName();
            String userSurname = contact.getUserSurname();
            String userPhoneLandline = contact.getUserPhoneLandline();
            String userPhoneMobile = contact.getUserPhoneMobile();
            String userFacebook = contact.getFacebook();
            String userGooglePlus = contact.getGooglePlus();
            String userLinkedIn = contact.getLinkedIn();
            String userSkype = contact.getSkype();
            String userTwitter = contact.getTwitter();
            String userYoutube = contact.getYoutube();
            String metadata = contact.getMetadata();
            String phonesNormalized = contact.getPhonesNormalized();
            String keywords = contact.getKeywords();
            boolean result = false;
            for (String constr : constraints) {
                if (notNullAndContains(userName, constr) || notNullAndContains(userSurname, constr)
                        || notNullAndContains(userPhoneLandline, constr) || notNullAndContains(userPhoneMobile, constr)
                        || notNullAndContains(companyName, constr) || notNullAndContains(companyPhoneLandline, constr)
                        || notNullAndContains(companyPhoneMobile, constr) || notNullAndContains(companyEmail, constr)
                        || notNullAndContains(userEmail, constr) || notNullAndContains(userCorpTitle, constr)
                        || notNullAndContains(metadata, constr) || notNullAndContains(phonesNormalized, constr)
                        || notNullAndContains(keywords, constr) || notNullAndContains(companyFax, constr)
                        || notNullAndContains(companyWebsite, constr) || notNullAndContains(address, constr)
                        || notNullAndContains(city, constr) || notNullAndContains(country, constr)
                        || notNullAndContains(postcode, constr) || notNullAndContains(nip, constr)
                        || notNullAndContains(userFacebook, constr) || notNullAndContains(userGooglePlus, constr)
                        || notNullAndContains(userLinkedIn, constr) || notNullAndContains(userSkype, constr)
                        || notNullAndContains(userTwitter, constr) || notNullAndContains(userYoutube, constr)) {
                    result = true;
                } else {
                    result = false;
                    break;
                }
            }


            return result;
        }

        private boolean notNullAndContains(String value, String contains) {
            boolean result = false;
            // Both sides are normalised the same way, so matching ignores case and accents; for
            // example, the query lodz matches Łódź. A null field never matches.
            if (value != null && contains != null) {
                String valueUpperCase = stripAccentsUpperCase(value);
                String containsWithUpperCase = stripAccentsUpperCase(contains);
                result = valueUpperCase.contains(containsWithUpperCase);
            }
            return result;
        }

        /**
         * Decomposes the value, drops all non-ASCII characters (such as the separated accents)
         * and converts the rest to upper case.
         */
        private String stripAccentsUpperCase(String value) {
            // ł and Ł have no decomposed form, so they are mapped explicitly
            String result = Normalizer.normalize(value.replace('\u0142', 'l').replace('\u0141', 'L'), Normalizer.Form.NFD);
            //remove decomposed accents
            result = result.replaceAll(REGULAR_EXPR, "");
            //convert to upper case
            result = result.toUpperCase(Locale.ENGLISH);
            // Example: Łódź becomes LODZ. Ł is mapped to L, ó and ź split into a base letter plus
            // an accent, the accents are dropped and the rest is uppercased. Locale.ENGLISH keeps
            // the uppercasing independent of the device locale.
            return result;
        }

        /**
         * Called from setItems. It replaces the base list without running the current filter
         * again, so a filtered subset on screen stays until the next filter call.
         */
        public void setOriginalItems(List<T> originalItems) {
            this.originalItems = originalItems;
        }
    }

    /**
     * A null sort falls back to the default. No rebind happens here, so labels and headers change
     * only on the next notifyDataSetChanged.
     */
    public void setSort(ContactWrapper.ContactsSort contactSort) {
        if (contactSort == null) {
            this.contactSort = ContactWrapper.ContactsSort.getDefaultContactSort();
        } else {
            this.contactSort = contactSort;
        }
    }


}
