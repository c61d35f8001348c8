/*
 * Shows the write-tag option strings as rows made of a single TextView. It reuses recycled rows
 * and gives odd positions a gray background and even positions a transparent one.
 */
package mobi.valdalia.nfcwriter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.widget.BaseAdapter;

import java.util.List;

import mobi.valdalia.R;

public class WriteNfcTagOptionsListAdapter extends BaseAdapter<String>{
    public WriteNfcTagOptionsListAdapter(Activity activity, List<String> items) {
        super(activity, items);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
        View v=convertView;
        if(v==null){
            v=inflater.inflate(R.layout.item_universal_text,parent,false);
        }
        // The cast requires the root of item_universal_text to be a TextView.
        TextView text=(TextView)v;
        text.setText(getItem(position));
        text.setTextColor(textColorDark);
        // Both branches set a color because a recycled row keeps its old background. For example,
        // row 1 is gray and row 2 is transparent.
        if(position%2!=0){
            v.setBackgroundColor(ContextCompat.getColor(context,R.color.rColorItemGray));
        }else {
            v.setBackgroundColor(ContextCompat.getColor(context,R.color.TRANSPARENT));
        }
        return v;
    }
}
