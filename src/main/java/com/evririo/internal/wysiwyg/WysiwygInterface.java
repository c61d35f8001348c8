/*
 * Declares no members of its own and only joins ten listener and callback interfaces, so one
 * implementing class can be registered as each of those listeners and callbacks at once.
 */
package com.evririo.internal.wysiwyg;

import android.view.View;

import com.evririo.android.library.io.MediaHelper;

import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.view.FontAttributesView;

public interface WysiwygInterface extends View.OnClickListener,
        OnWysiwygTouchListener.WysiwygListener,
        ColorPickerView.OnColorChangedListener,
        MediaHelper.SelectPhotoSourceDialogFragment.SelectPhotoSourceCallback,
        FontAttributesView.AttributesListener,
        CardFrameLayout.CardFrameLayoutCallback,
        NewFieldSelectorListDialogFragment.NewFieldSelectorCallback,
        TextEditorDialogFragment.TextEditorCallback,
        OnAccountSelectListener,
        FragmentBackPressed
{
}
