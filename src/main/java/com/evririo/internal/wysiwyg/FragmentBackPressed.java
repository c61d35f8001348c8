/*
 * Callback letting a fragment handle the host's back press.
 */
package com.evririo.internal.wysiwyg;

interface FragmentBackPressed {
    public void onBackPressed();
}
