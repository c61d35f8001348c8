/*
 * Single tutorial page that shows one entry of the tutorial string array chosen by its page
 * number. The number travels through the fragment arguments so it survives recreation; newInstance
 * must be used, because onCreate reads it there.
 */
package mobi.valdalia.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.valdalia.R;

public class TutorialPagerFragment extends Fragment {

  private static final String PAGE_KEY = "page";

  @BindView(R.id.text)
  TextView text;
  @BindView(R.id.content)
  LinearLayout content;

  private int page;

  public static TutorialPagerFragment newInstance(int page) {
    Bundle args = new Bundle();
    // Stored as a boxed Integer, which getInt in onCreate still reads back.
    args.putSerializable(PAGE_KEY, page);
    TutorialPagerFragment fragment = new TutorialPagerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Without arguments page stays 0, which matches no case below.
      page = getArguments().getInt(PAGE_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

    ButterKnife.bind(this, view);

    String [] strings = getActivity().getResources().getStringArray(R.array.tutorial);

    // Pages are 1-based: page 3 shows strings[2]. Any value outside 1 to 5 keeps the layout's own
    // text; the array needs at least five entries.
    switch (page) {
      case 1:
        text.setText(strings[0]);
        break;
      case 2:
        text.setText(strings[1]);
        break;
      case 3:
        text.setText(strings[2]);
        break;
      case 4:
        text.setText(strings[3]);
        break;
      case 5:
        text.setText(strings[4]);
        break;
    }

    return view;
  }
}
