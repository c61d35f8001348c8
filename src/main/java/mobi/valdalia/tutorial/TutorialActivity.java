/*
 * Shows a five-page onboarding pager whose background scrolls in proportion to the pages and whose
 * icon row, built by Bueno from the same drawable array, is attached to that pager. Butter Knife
 * binds the views in onCreate before the adapter, the scroll listener and Bueno are set up.
 * Tapping the skip view leads to the main pager or the login screen, depending on login state;
 * tapping an icon either jumps to its page or, for the first icon, opens account creation.
 */
package mobi.valdalia.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.content.PropertiesManager;

import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.LoginActivity;

import pl.evririo.buenojava.Bueno;
import pl.evririo.buenojava.layout.Layout;
import pl.evririo.buenojava.transformation.AlphaTransformation;
import pl.evririo.buenojava.transformation.CircleMovementTransformation;
import pl.evririo.buenojava.transformation.ScaleTransformation;
import pl.evririo.buenojava.utils.DimenConverter;

public class TutorialActivity extends BaseFragmentActivity implements Bueno.ClickCallback {

  static {
    // Lets AppCompat inflate vector drawables referenced from resources on older platforms; it
    // must run before any such drawable, such as the tutorial icons, is loaded.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  @BindView(R.id.background)
  ImageView background;
  @BindView(R.id.fragmentPager)
  ViewPager fragmentPager;
  @BindView(R.id.activity_main)
  RelativeLayout parentView;
  @BindView(R.id.skip_tutorial)
  LinearLayout skipTutorial;
  @BindView(R.id.scroll_view)
  HorizontalScrollView scrollView;
  @BindView(R.id.iconParent)
  RelativeLayout iconParent;

  private int[] images;
  private Bueno bueno;

  /**
   * Carries an empty extras bundle; the screen takes no arguments.
   */
  public static Intent prepareIntent(Context context) {
    Intent i = new Intent(context, TutorialActivity.class);
    Bundle args = new Bundle();
    i.putExtras(args);
    return i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);
    ButterKnife.bind(this);

    images = new int[]{R.drawable.ic_tutorial_icon_1, R.drawable.ic_tutorial_icon_2, R.drawable.ic_tutorial_icon_3,
        R.drawable.ic_tutorial_icon_4, R.drawable.ic_tutorial_icon_5};

    // Page count comes from the icon array, so pages and icons stay one to one.
    TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager(), images.length);
    fragmentPager.setAdapter(adapter);

    // Icon size, and the two dimensions passed to the circle layout and its movement
    // transformation, in pixels for this screen density.
    int px = DimenConverter.dpToPx(this, 36);
    int h = DimenConverter.dpToPx(this, 38);
    int w = DimenConverter.dpToPx(this, 88);

    fragmentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // position is the leftmost visible page and positionOffsetPixels how far it has moved, so
      // their sum is the pager's total horizontal scroll, which computeFactor scales to background
      // scroll.
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll the background in step with the ViewPager's scroll position.
        int x = (int) ((fragmentPager.getWidth() * position + positionOffsetPixels) * computeFactor());

        scrollView.scrollTo(x, 0);

      }

      @Override
      public void onPageSelected(int position) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(px, px);
    p.addRule(RelativeLayout.CENTER_IN_PARENT);

    // Icons use the same images array as the pager and are centred in iconParent at px by px;
    // registering this activity as click callback routes icon taps to onObjectClicked.
    bueno = new Bueno.Builder(iconParent, this)
        .layout(new Layout.Circle(h, w))
        .objects(images)
        .layoutParams(p)
        .addTransformation(new CircleMovementTransformation(h, w, -1))
        .addTransformation(new AlphaTransformation(.4f))
        .addTransformation(new ScaleTransformation(1f))
        .build();
    bueno.attachToViewPager(fragmentPager);
    bueno.addClickCallback(this);

  }

  /**
   * Ratio of the background's extra width to the pager's full scroll range. Example: background
   * 2000 px, pager 1000 px, five pages gives 1000 / 4000 = 0.25; at page 2 with 500 px offset the
   * background scrolls (2000 + 500) * 0.25 = 625 px, and on the last page it reaches 1000, its
   * right edge. Needs at least two pages and laid-out views, or the divisor is zero.
   */
  private float computeFactor() {
    return (float) (background.getWidth() - fragmentPager.getWidth()) / (float) (fragmentPager.getWidth()
        * (fragmentPager.getAdapter().getCount() - 1));
  }

  @Override
  protected void displayFragment() {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @OnClick(R.id.skip_tutorial)
  public void onClick() {
    // Logged-in users go straight to the main pager; others go to login.
    if (PropertiesManager.isLoggedIn(this)) startActivity(PagerActivity.prepareIntent(this));
    else startActivity(LoginActivity.prepareIntent(this, true));
    // Removes the tutorial so Back does not return to it.
    finish();
  }

  @Override
  public void onObjectClicked(int i) {
    // Icon 0 opens account creation instead of a page; any higher index selects the pager page
    // with the same index.
    if (i > 0) fragmentPager.setCurrentItem(i);
    else startActivity(CreateAccountActivity.prepareIntent(this, true));
  }
}
