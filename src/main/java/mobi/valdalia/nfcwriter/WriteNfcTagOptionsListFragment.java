/*
 * Lists the write-tag options from the write_tag_options string array. Tapping the first option
 * opens the application-record writer for the free package and tapping the second opens it for the
 * paid package. Positions from 2 on do nothing.
 */
package mobi.valdalia.nfcwriter;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evririo.android.library.app.BaseListFragment;

import java.util.Arrays;
import java.util.List;

import mobi.valdalia.R;

public class WriteNfcTagOptionsListFragment extends BaseListFragment {
    private WriteNfcTagOptionsListAdapter adapter;
    public static WriteNfcTagOptionsListFragment newInstance(){
        WriteNfcTagOptionsListFragment fragment=new WriteNfcTagOptionsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a top-level fragment is retained. Retaining keeps the adapter field across
        // rotation.
        setRetainInstance(getParentFragment() == null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built once and then reattached to each new list view, such as after a
        // retained recreation.
        if(adapter == null){
            // Arrays.asList returns a fixed-size list backed by the resource array.
            List<String> items=Arrays.asList(getResources().getStringArray(R.array.write_tag_options));
            adapter=new WriteNfcTagOptionsListAdapter(getActivity(),items);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The choice depends on the array order: index 0 means FREE, index 1 means PAID, and any
        // other index is ignored.
        switch (position){
            case 0:
                // The context only names the target component in the intent; the fragment's own
                // startActivity launches it.
                startActivity(WriteNfcTagGooglePlayActivity.prepareIntent(getApplicationContext(), WriteNfcTagGooglePlayActivity.LinkType.FREE));
                break;
            case 1:
                startActivity(WriteNfcTagGooglePlayActivity.prepareIntent(getApplicationContext(), WriteNfcTagGooglePlayActivity.LinkType.PAID));
                break;
            default:
                break;
        }
    }
}
