/*
 * Builds a page that shows one contact's card image. newInstance stores the contact in the
 * fragment arguments, and onCreateView reads it back and has Glide load the card bitmap file into
 * a plain ImageView that becomes the whole view.
 */
package mobi.valdalia.cards.cover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import mobi.valdalia.cards.CardListRecyclerAdapter;
import mobi.valdalia.model.ContactWrapper;

/** One page of the cover flow: the image of one card. */
public class CoverFragment extends Fragment {

    private static final String CONTACT = "contact";

    public static Fragment newInstance(ContactWrapper contact) {
        Bundle args = new Bundle();
        // The contact is passed as a Serializable argument, so it is still available when the
        // system re-creates the fragment from its arguments.
        args.putSerializable(CONTACT, contact);
        CoverFragment fragment = new CoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        ContactWrapper contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
        Glide.with(this).load(CardListRecyclerAdapter.getCardBitmapFile(getActivity(), contact)).into(image);
        return image;
    }
}
