/*
 * Pager adapter whose page count is fixed at construction; getItem builds a fresh
 * TutorialPagerFragment for a position.
 */
package mobi.valdalia.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** One TutorialPagerFragment per page; the fragment's pages are 1-based. */
public class TutorialAdapter extends FragmentPagerAdapter {

  private final int count;

  public TutorialAdapter(FragmentManager fm, int count) {
    super(fm);
    this.count = count;
  }

  @Override
  public Fragment getItem(int position) {
    // Position 0 becomes page 1, so the last page number equals count.
    return TutorialPagerFragment.newInstance(position + 1);
  }

  @Override
  public int getCount() {
    return count;
  }
}
