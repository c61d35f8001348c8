/*
 * Binds the views of a NavigationActivity layout to the activity's fields and wires their click
 * handlers, then undoes all of it in unbind. The constructor looks up every view by id under the
 * given source view, stores each one that it casts into a field of the target, and attaches a
 * debouncing click listener that forwards to a method on the target. Each view that gets a
 * listener is also kept in a private field, so unbind can later detach the listener even when the
 * activity has no field for that view. The constructor must run before unbind, and unbind can
 * succeed only once.
 */
package mobi.valdalia;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.search.material.library.MaterialSearchView;

import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

public class NavigationActivity_ViewBinding<T extends NavigationActivity> implements Unbinder {
  /**
   * Activity that receives the views and click calls; set to null by unbind, and that null is how
   * a second unbind call is detected.
   */
  protected T target;

  /**
   * Each of these private View fields holds one view that got a click listener, kept only so
   * unbind can remove that listener.
   */
  private View view2131820731;

  private View view2131820733;

  private View view2131820734;

  private View view2131820735;

  private View view2131820736;

  private View view2131820738;

  private View view2131820742;

  private View view2131820722;

  private View view2131820737;

  private View view2131820726;

  private View view2131820728;

  private View view2131820727;

  /**
   * Every id looked up here must exist under source with a compatible type, or ButterKnife's Utils
   * throws IllegalStateException with the quoted description, leaving the target partly bound.
   */
  @UiThread
  public NavigationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType both finds the view and casts it to the given class in one call, for
    // views that need no listener.
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation_view, "field 'navigationView'", RelativeLayout.class);
    target.scrimInsetsFrameLayout = Utils.findRequiredViewAsType(source, R.id.scrimInsetsFrameLayout, "field 'scrimInsetsFrameLayout'", ScrimInsetsFrameLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    // Views that need both a field and a listener are found first as plain Views, so the same
    // reference can be cast into the field and also kept for the listener.
    view = Utils.findRequiredView(source, R.id.close_drawer, "field 'closeDrawer' and method 'onClick'");
    target.closeDrawer = Utils.castView(view, R.id.close_drawer, "field 'closeDrawer'", ImageButton.class);
    view2131820731 = view;
    // DebouncingOnClickListener filters out rapid repeat clicks and forwards the rest to doClick,
    // which here passes the clicked view on to the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.drawerLogo = Utils.findRequiredViewAsType(source, R.id.drawer_logo, "field 'drawerLogo'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.menu_drawer_settings, "field 'menuDrawerSettings' and method 'onClick'");
    target.menuDrawerSettings = Utils.castView(view, R.id.menu_drawer_settings, "field 'menuDrawerSettings'", TextView.class);
    view2131820733 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_drawer_nfc_tag, "field 'menuDrawerNfcTag' and method 'onClick'");
    target.menuDrawerNfcTag = Utils.castView(view, R.id.menu_drawer_nfc_tag, "field 'menuDrawerNfcTag'", TextView.class);
    view2131820734 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_drawer_qr_code, "field 'menuDrawerQrCode' and method 'onClick'");
    target.menuDrawerQrCode = Utils.castView(view, R.id.menu_drawer_qr_code, "field 'menuDrawerQrCode'", TextView.class);
    view2131820735 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_drawer_account, "field 'menuDrawerAccount' and method 'onClick'");
    target.menuDrawerAccount = Utils.castView(view, R.id.menu_drawer_account, "field 'menuDrawerAccount'", TextView.class);
    view2131820736 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_drawer_privacy_policy, "field 'menuDrawerPrivacyPolicy' and method 'onClick'");
    target.menuDrawerPrivacyPolicy = Utils.castView(view, R.id.menu_drawer_privacy_policy, "field 'menuDrawerPrivacyPolicy'", TextView.class);
    view2131820738 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.syncInfo = Utils.findRequiredViewAsType(source, R.id.sync_info, "field 'syncInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sync_button, "field 'syncButton' and method 'onClick'");
    target.syncButton = Utils.castView(view, R.id.sync_button, "field 'syncButton'", Button.class);
    view2131820742 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The sync button calls the no-argument onClick on the target, unlike the drawer menu
        // items, which pass the clicked view.
        target.onClick();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.open_drawer, "field 'openDrawer' and method 'onOpenDrawerClick'");
    target.openDrawer = Utils.castView(view, R.id.open_drawer, "field 'openDrawer'", ImageButton.class);
    view2131820722 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenDrawerClick();
      }
    });
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
    target.syncIcon = Utils.findRequiredViewAsType(source, R.id.sync_icon, "field 'syncIcon'", ImageView.class);
    target.syncArea = Utils.findRequiredViewAsType(source, R.id.sync_area, "field 'syncArea'", LinearLayout.class);
    target.floatingMenu = Utils.findRequiredViewAsType(source, R.id.floatingMenu, "field 'floatingMenu'", GradientFloatingActionMenu.class);
    // The notifications list item has no target field; only its listener is bound, so this private
    // reference is the only handle unbind has to it.
    view = Utils.findRequiredView(source, R.id.menu_drawer_notifications_list, "method 'onClick'");
    view2131820737 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // All three floating buttons route to onFabButtonClick, each passing the clicked view as the
    // argument.
    view = Utils.findRequiredView(source, R.id.fabScanQrCode, "method 'onFabButtonClick'");
    view2131820726 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fabScanCard, "method 'onFabButtonClick'");
    view2131820728 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fabImportContacts, "method 'onFabButtonClick'");
    view2131820727 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabButtonClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navigationView = null;
    target.scrimInsetsFrameLayout = null;
    target.drawerLayout = null;
    target.closeDrawer = null;
    target.drawerLogo = null;
    target.menuDrawerSettings = null;
    target.menuDrawerNfcTag = null;
    target.menuDrawerQrCode = null;
    target.menuDrawerAccount = null;
    target.menuDrawerPrivacyPolicy = null;
    target.syncInfo = null;
    target.syncButton = null;
    target.toolbar = null;
    target.openDrawer = null;
    target.searchView = null;
    target.syncIcon = null;
    target.syncArea = null;
    target.floatingMenu = null;

    // Detaching each listener removes the views' references to the anonymous listeners, which
    // capture target, so the activity is no longer reachable through them.
    view2131820731.setOnClickListener(null);
    view2131820731 = null;
    view2131820733.setOnClickListener(null);
    view2131820733 = null;
    view2131820734.setOnClickListener(null);
    view2131820734 = null;
    view2131820735.setOnClickListener(null);
    view2131820735 = null;
    view2131820736.setOnClickListener(null);
    view2131820736 = null;
    view2131820738.setOnClickListener(null);
    view2131820738 = null;
    view2131820742.setOnClickListener(null);
    view2131820742 = null;
    view2131820722.setOnClickListener(null);
    view2131820722 = null;
    view2131820737.setOnClickListener(null);
    view2131820737 = null;
    view2131820726.setOnClickListener(null);
    view2131820726 = null;
    view2131820728.setOnClickListener(null);
    view2131820728 = null;
    view2131820727.setOnClickListener(null);
    view2131820727 = null;

    // The target is cleared last, so the already-cleared check above only passes after a full
    // unbind.
    this.target = null;
  }
}
