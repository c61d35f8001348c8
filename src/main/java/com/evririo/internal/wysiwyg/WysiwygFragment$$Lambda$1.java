/*
 * Adapts the menu-toggle listener to the fragment: lambdaFactory$ wraps a WysiwygFragment, and
 * each onMenuToggle passes the opened flag unchanged to that fragment's _lambda$onCreateView$0.
 */
package com.evririo.internal.wysiwyg;

import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

final class WysiwygFragment$$Lambda$1 implements GradientFloatingActionMenu.OnMenuToggleListener {

  private final WysiwygFragment fragment;

  private WysiwygFragment$$Lambda$1(WysiwygFragment fragment) {
    this.fragment = fragment;
  }

  public static GradientFloatingActionMenu.OnMenuToggleListener lambdaFactory$(WysiwygFragment fragment) {
    return new WysiwygFragment$$Lambda$1(fragment);
  }

  @Override public void onMenuToggle(boolean opened) {
    fragment._lambda$onCreateView$0(opened);
  }
}
