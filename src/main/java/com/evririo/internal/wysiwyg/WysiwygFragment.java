/*
 * A two-sided card editor: the front and back are CardFrameLayouts, and the user places, selects,
 * styles, resizes and removes text, image and line views on them. The fragment implements
 * WysiwygInterface, so the card layouts, the shared touch listener, the font attributes view and
 * the color picker all call back into it; those callbacks keep activeView, the toolbar and
 * currentCard in step. Loading waits until each face reports its first measure, then either
 * rebuilds the faces from saved instance state or loads the template archive named by the
 * arguments or the contact, using LoadCardTask. Saving copies the field values into the contact,
 * builds a CardLayout from both faces' children, writes images and backgrounds into the contact's
 * directory, and hands the result to SaveCardTask. On success it returns to PagerActivity.
 */
package com.evririo.internal.wysiwyg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.Space;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.app.PixelUtil;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardCreateModeParam;
import com.evririo.android.library.content.DeviceIdGenerator;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.io.MediaHelper;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.reflection.ReflectionUtil;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Icon;
import com.evririo.internal.wysiwyg.model.Image;
import com.evririo.internal.wysiwyg.model.Line;
import com.evririo.internal.wysiwyg.model.Logo;
import com.evririo.internal.wysiwyg.model.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.CardWidgetProvider;
import mobi.valdalia.OnBoardingDialog;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cards.creator.BackgroundChangerActivity;
import mobi.valdalia.cards.creator.ContactEditorActivity;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.graphics.BitmapUtils;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;
import mobi.valdalia.galtato.util.ShHelper;
import mobi.valdalia.view.FontAttributesView;

import pl.evririo.buenojava.utils.DimenConverter;

/**
 * Nearly every listener set in this class is the fragment itself, so onClick, the touch callbacks
 * and the style callbacks below are the only way user input reaches the card faces.
 */
public class WysiwygFragment extends BaseFragment implements WysiwygInterface {

    /**
     * Argument keys. CONTACT and CARD_BACKGROUND are also read as intent extra keys in
     * onActivityResult. CARD_CREATED is put on the intent that returns to PagerActivity.
     */
    public static final String MODE = "mode";
    public static final String CARD_CREATED = "card_created";
    public static final String ACCOUNT_ID = "accountId";

    public static final String CONTACT = "contact";
    public static final String CARD_TEMPLATE = "cardTemplate";
    public static final String CARD_BACKGROUND = "cardBackground";

    /**
     * Saved-state key that holds the single CardLayout built by saveCardLayout, which contains
     * both faces' draggables; onFirstMeasureFinished reads it for the front and the back alike.
     */
    private static final String CARD_LAYOUT_FRONT = "cardLayoutFront";
    /**
     * Saved as -1 when nothing is selected, so no child is re-selected after restore.
     */
    private static final String ACTIVE_VIEW_ID = "activeViewId";

    /**
     * Request codes for the background chooser and the contact editor; the camera and the gallery
     * use the literal codes 1 and 2 in onPhotoSourceSelected and onActivityResult.
     */
    protected static final int CHANGE_BACKGROUND_REQUEST_CODE = 3;
    protected static final int CHANGE_CONTACT_REQUEST_CODE = 4;
    /**
     * Passed to CardFrameLayout whenever views are created or a card is restored from an archive.
     */
    private static final int cardVer = 4;
    private ContactWrapper contact;

    /**
     * Set from the fragment arguments or by a background change; onCardLayoutRestored only fills
     * them while they are still null, and saveCardLayout writes them into the CardLayout.
     */
    private Long cardTemplateId;
    private Long cardBackgroundId;

    /**
     * Back-face ids; the back background id is only changed by a background change made while the
     * back face is showing.
     */
    private Long cardTemplateBackId;
    private Long cardBackgroundBackId;

    private CardFrameLayout cardFrameFrontLayout;
    private CardFrameLayout cardFrameBackLayout;

    /**
     * The currently selected child of either face, or null. setActiveView updates the toolbar from
     * it, and it marks the view that the remove, size, color and style actions apply to.
     */
    private View activeView;
    // existing views
    private View bigger, smaller, remove;
    private TextView textSize;
    private View textOptions, textOptionsMenu;
    private ImageView boldView, italicView, underlineView;
    private ImageView leftView, centerView, rightView;
    private View definedColorsLayout;
    private ImageView definedColor1, definedColor2, definedColor3, definedColor4, definedColor5;
    private ImageView colorPicker;
    /**
     * The highlighted swatch in the fragment's own defined-color row, tracked so that the next
     * swatch click can clear its highlight.
     */
    private ImageView activeDefinedColor;
    private View wide, narrow;
    private View wideNarrowHorizontalIcon, wideNarrowVerticalIcon;
    /**
     * Created on first use by createPickerView and then reused; the color-picker popup shows this
     * same instance each time.
     */
    private FloatingColorPicker pickerView;
    private FontAttributesView attributesView;
    /**
     * Filler view that is shown when the text size label is hidden and hidden when a text view is
     * selected.
     */
    @BindView(R.id.space)
    Space space;

    //fab
    @BindView(R.id.rte_overflow)
    GradientFloatingActionMenu floatingMenu;

    /**
     * Floating button that stands in for the hidden menu; tapping it hides itself and opens
     * floatingMenu.
     */
    @BindView(R.id.show_fab_menu)
    GradientFloatingActionButton showFab;

    /**
     * Shared by every draggable view; it receives the card's maximum dimensions from the first
     * measure, and dragging is blocked while the keyboard is visible.
     */
    private OnWysiwygTouchListener listener;
    /**
     * The face that new views, removals, background changes and color defaults apply to; only
     * rotateCard flips it.
     */
    private CardFrameLayout.CardFrameType currentCard;
    private boolean editBackgroundColor;

    /**
     * Taken from the MODE argument; it chooses the onboarding dialog and whether loading a card
     * reports an edit-card screen event.
     */
    private boolean paramEditMode;

    /**
     * Holds a picked photo when no RichImageView is active as the result arrives;
     * loadFromSavedInstaceState puts it on the re-selected image view.
     */
    private Bitmap activityResultAfterDestroyBitmap;
    private String activityResultAfterDestroyFilename;

    /**
     * Kept from onActivityCreated because the faces are restored later, in onFirstMeasureFinished,
     * once their sizes are known.
     */
    private Bundle savedInstanceState;

    /**
     * The template and background keys are always put, even when null, so containsKey is true for
     * them. Because of that, onActivityCreated and loadFromFragmentArguments take the new-card
     * path for fragments made here.
     */
    public static WysiwygFragment newInstance(CardTemplateWrapper template, CardBackgroundWrapper background, ContactWrapper contact,
                                              Long accountId, boolean editMode) {
        Bundle args = new Bundle();
        args.putSerializable(CARD_TEMPLATE, template);
        args.putSerializable(CARD_BACKGROUND, background);
        args.putSerializable(CONTACT, contact);
        args.putBoolean(MODE, editMode);
        args.putSerializable(ACCOUNT_ID, accountId);
        WysiwygFragment f = new WysiwygFragment();
        f.setArguments(args);

        Logger.d("newInstance() call from " + WysiwygFragment.class.getSimpleName());
        return f;
    }

    /**
     * used when there is no template or background to pass
     */
    public static WysiwygFragment newInstance(ContactWrapper contact, boolean editMode) {
        // Without template, background or account keys, loadFromFragmentArguments falls back to
        // the contact's own archive url and onCreate leaves the contact's account id alone.
        Bundle args = new Bundle();
        args.putSerializable(CONTACT, contact);
        args.putBoolean(MODE, editMode);
        WysiwygFragment f = new WysiwygFragment();
        f.setArguments(args);

        Logger.d("newInstance() call from " + WysiwygFragment.class.getSimpleName());
        return f;
    }

    /**
     * Reads the contact and mode from the arguments. It replaces the contact with the stored
     * database copy when it has an id, and applies the account id if one was passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes instead of being
        // created again.
        setRetainInstance(true);
        currentCard = CardFrameLayout.CardFrameType.FRONT;

        contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
        paramEditMode = getArguments().getBoolean(MODE);

        // The database copy carries the latest stored fields; if the lookup throws, the serialized
        // argument copy is used instead.
        if (contact != null && contact.getContactId() != null) {
            try {
                contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
                contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
            }
        }
        // Only the five-argument factory puts ACCOUNT_ID, so contacts from the short factory keep
        // their own account id.
        if (getArguments().containsKey(ACCOUNT_ID)) {
            contact.setAccountId((Long) getArguments().getSerializable(ACCOUNT_ID));
        }
    }

    /**
     * ButterKnife binds only space, floatingMenu and showFab here; the other toolbar views are
     * looked up in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wysiwyg, container, false);
        ButterKnife.bind(this, view);

        ArrayList<FontAttributesView.CustomFont> fonts = FontHelper.getFonts(getApplicationContext());
        // The attributes view sends bold, italic, underline, alignment and font choices back to
        // this fragment through the on* callbacks below.
        attributesView = new FontAttributesView(getActivity(), getActivity(), fonts);
        attributesView.setAttributesListener(this);

        showFab.setOnClickListener(this);

        // The menu starts hidden and showFab stands in for it. Closing the menu hides it again and
        // brings back showFab, so only one of the two is ever visible.
        floatingMenu.hideMenu(false);
        floatingMenu.setIconAnimated(true);

        floatingMenu.setOnMenuToggleListener(opened -> {
            if (!opened) {
                floatingMenu.hideMenu(false);
                showFab.show(false);
            }
        });

        // The menu button saves only while the menu is open; the custom icon animation shows the
        // save icon in that state.
        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floatingMenu.isOpened()) {
                    FlurrySendEventHelper.sendCardCreateSaveClick();

                    saveCardOrAskAboutCardAccount();
                    floatingMenu.close(true);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wires the toolbar, the touch handling on both faces and the keyboard watcher. Card content
     * is not loaded here: that waits for onFirstMeasureFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // Reports the add-card editor screen only when both template and background keys are
        // present, which holds for the five-argument factory.
        if (getArguments().containsKey(CARD_TEMPLATE) && getArguments().containsKey(CARD_BACKGROUND)) {
            CardTemplateWrapper template = (CardTemplateWrapper) getArguments().getSerializable(CARD_TEMPLATE);
            CardBackgroundWrapper background = (CardBackgroundWrapper) getArguments().getSerializable(CARD_BACKGROUND);

            FlurrySendEventHelper.sendCardCreateEditGraphicScreen(CardCreateModeParam.Value.ADD_CARD, template.getTemplateId(),
                    background.getBackgroundId());
        }

        findViewById(R.id.save_card).setOnClickListener(this);

        // Created before the faces can report their first measure, because onFirstMeasureFinished
        // and the restore calls use it.
        listener = new OnWysiwygTouchListener(getApplicationContext(), this);

        cardFrameFrontLayout = (CardFrameLayout) findViewById(R.id.cardFront);
        cardFrameFrontLayout.setCardFrameLayoutCallback(this);
        cardFrameBackLayout = (CardFrameLayout) findViewById(R.id.cardBack);
        cardFrameBackLayout.setCardFrameLayoutCallback(this);

        // Touching empty card area resets the toolbar, hides every editing control and deselects
        // the active view. It consumes the touch only when there was something to deselect;
        // otherwise it returns false so the touch is not consumed.
        cardFrameFrontLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                space.setVisibility(View.VISIBLE);

                editBackgroundColor = false;
                hideViews(textSize, textOptionsMenu, textOptions, colorPicker, definedColorsLayout,
                        bigger, smaller, remove, wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
                if (v.getId() == R.id.cardFront && activeView != null) {
                    deactivateActiveView();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Same handling for the back face, so a tap outside any field deselects on whichever face
        // is showing.
        cardFrameBackLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                space.setVisibility(View.VISIBLE);

                editBackgroundColor = false;
                hideViews(textSize, textOptionsMenu, textOptions, colorPicker, definedColorsLayout,
                        bigger, smaller, remove, wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
                if (v.getId() == R.id.cardBack && activeView != null) {
                    deactivateActiveView();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // These controls are shown or hidden per selected view type in setActiveView; until this
        // point they are null, which hideViews and showViews tolerate.
        bigger = findViewById(R.id.rte_bigger);
        bigger.setOnClickListener(this);
        smaller = findViewById(R.id.rte_smaller);
        smaller.setOnClickListener(this);
        remove = findViewById(R.id.rte_remove);
        remove.setOnClickListener(this);
        findViewById(R.id.rte_overflow).setOnClickListener(this);
        findViewById(R.id.rte_add_new).setOnClickListener(this);
        findViewById(R.id.rte_edit_profile).setOnClickListener(this);
        findViewById(R.id.rte_turn_card).setOnClickListener(this);
        findViewById(R.id.rte_background_image_select).setOnClickListener(this);

        new OnDefinedColorClickListener();
        definedColorsLayout = findViewById(R.id.definedColors);
        definedColor1 = (ImageView) findViewById(R.id.defined_color1);
        definedColor2 = (ImageView) findViewById(R.id.defined_color2);
        definedColor3 = (ImageView) findViewById(R.id.defined_color3);
        definedColor4 = (ImageView) findViewById(R.id.defined_color4);
        definedColor5 = (ImageView) findViewById(R.id.defined_color5);

        colorPicker = (ImageView) findViewById(R.id.rte_color_picker);
        colorPicker.setOnClickListener(this);

        textOptions = findViewById(R.id.rte_text_options);
        textOptions.setOnClickListener(this);

        // Shows the active text's size in whole pixels, as set by setActiveView and the bigger and
        // smaller buttons.
        textSize = (TextView) findViewById(R.id.rte_text_size);

        //width/height buttons
        wide = findViewById(R.id.rte_wide);
        // Wide and narrow apply only to lines, and setActiveView shows them only when a
        // LineImageView is selected.
        wide.setOnClickListener(this);
        narrow = findViewById(R.id.rte_narrow);
        narrow.setOnClickListener(this);
        wideNarrowHorizontalIcon = findViewById(R.id.rte_wide_narrow_horizontal_icon);
        wideNarrowVerticalIcon = findViewById(R.id.rte_wide_narrow_vertical_icon);


        // Watching global layout on the root lets OnKeyboardVisibilityChange block dragging while
        // the soft keyboard is open.
        View rootView = findViewById(R.id.root);
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver != null) viewTreeObserver.addOnGlobalLayoutListener(new OnKeyboardVisibilityChange(rootView));
        createCustomMenuIconAnimation();

        // Called on every onActivityCreated; the dialog itself appears only on the first counted
        // visit.
        displayOnBoardingDialog();
    }

    /**
     * Builds the picker once and registers this fragment for color changes. Every call resets its
     * color, so the popup opens on the active view's current color.
     */
    private void createPickerView(int color) {
        if (pickerView == null) {
            pickerView = new FloatingColorPicker(getContext());
            pickerView.rteColorPickerView.setOnColorChangedListener(this);
        }
        pickerView.rteColorPickerView.setColor(color, false);
    }

    /**
     * Default size of 200 by 200 dp.
     */
    private void createDropDownPopup(View contentView) {
        createDropDownPopup(contentView, 200, 200);
    }

    /**
     * @param height if contentView is dimen, give width or height with -1 so WRAP_CONTENT is used for specific size
     *               (otherwise {@link PopupWindow#getWidth()} and {@link PopupWindow#getHeight()}
     *               will return 0 value as for ViewGroup.LayoutParams.MATCH_PARENT)
     */
    private void createDropDownPopup(View contentView, int width, int height) {
        // Screen width in pixels, compared with the space to the right of activeView to decide
        // which side the popup opens on.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;

        // Requires a non-null activeView; the toolbar buttons that open popups are shown only
        // after setActiveView.
        int[] loc = new int[2];
        // Get the x, y location and store it in the loc[] array
        // loc[0] = x, loc[1] = y
        activeView.getLocationOnScreen(loc);

        Logger.w("Screen size -- w: " + w + ", h: " + h + ". Location of view -- x: " + loc[0] + ", y: " + loc[1] + ".");

        // Positive sizes are dp converted to pixels; zero or negative sizes give WRAP_CONTENT. The
        // last argument makes the popup focusable.
        PopupWindow pw = new PopupWindow(contentView, width > 0 ? PixelUtil.dpToPx(width, getActivity()) : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? PixelUtil.dpToPx(height, getActivity()) : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // needed for popup to be closed on touch outside its view
        pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Together with the transparent background set above, touches outside the popup dismiss
        // it.
        pw.setOutsideTouchable(true);
        pw.setContentView(contentView);

        // reset the picker's defined colors when the popup is dismissed
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Only the color picker keeps a swatch selection, so the picker clears it on
                // dismiss and the next popup starts with no active swatch.
                if (contentView instanceof FloatingColorPicker) {
                    FloatingColorPicker picker = (FloatingColorPicker) contentView;
                    picker.resetDefinedColors();
                    picker.activeDefinedColor = null;
                }
            }
        });

        // getWidth returns the width given to the constructor, in pixels. Example: 200 dp at
        // density 2 gives 400. For a view at x 500 that is 300 wide on a 1080 wide screen, the
        // space on the right is 280, which is not more than 400. The popup therefore opens on the
        // left, at x 100.
        int popupWith = pw.getWidth();
        int viewWidth = activeView.getWidth();

        Logger.w("Determine popup position -- popup w: " + popupWith + ", place on the right: " + (w - (loc[0] + viewWidth)));

        // A strict comparison, so when the space on the right equals the popup width the popup
        // still opens on the left.
        if ((w - (loc[0] + viewWidth)) > popupWith) {
            Logger.d("Display popup on right");
            pw.showAtLocation(activeView, Gravity.TOP | Gravity.START, loc[0] + viewWidth, loc[1]);
        } else {
            Logger.d("Display popup on left");
            pw.showAtLocation(activeView, Gravity.TOP | Gravity.START, loc[0] - pw.getWidth(), loc[1]);
        }
    }

    /**
     * Hides the cursor and the keyboard for text fields and removes the selection highlight. The
     * toolbar controls are left as they are; callers hide those themselves.
     */
    protected void deactivateActiveView() {
        if (activeView instanceof EditText) {
            ((EditText) activeView).setCursorVisible(false);

            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }

        if (activeView != null) {
            // Clearing the background removes the simple_grid_divider highlight that marks the
            // selected view.
            activeView.setBackgroundDrawable(null);
            activeView = null;
        }
    }

    /**
     * Saves the layout with no directory, so no files are deleted, no screenshots are taken and
     * background paths stay as they are. Images are still written to the root of the new cards
     * directory.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        try {
            // An IOException leaves CARD_LAYOUT_FRONT out of the bundle, so after recreation both
            // faces load from the fragment arguments instead.
            outState.putSerializable(CARD_LAYOUT_FRONT, saveCardLayout(contact));
        } catch (IOException e) {
            e.printStackTrace();
        }
        outState.putSerializable(CONTACT, saveContact());
        // saveContact runs first and may assign a card id and a directory url to the contact
        // through createContactBase.
        outState.putInt(ACTIVE_VIEW_ID, activeView != null ? activeView.getId() : -1);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each flag is set only when that face had no saved layout. The arguments are loaded once both
     * are set, so a face that was restored from saved state prevents the reload.
     */
    private boolean frontMeasureFinished;
    private boolean backMeasureFinished;

    /**
     * Runs once for each face. Example without saved state: the front sets its flag, and the back
     * then sets its flag and calls loadFromFragmentArguments for both faces. With saved state,
     * each face is rebuilt from the saved layout on its own.
     */
    @Override
    public void onFirstMeasureFinished(int measuredWidth, int measuredHeight, CardFrameLayout.CardFrameType type) {
        Logger.w("FIRST MEASURE -- w: " + measuredWidth + " h: " + measuredHeight);
        // Both faces report here, so the dimensions from the face that reports last are the ones
        // kept.
        listener.setMaxDimensions(measuredWidth, measuredHeight);

        if (type == CardFrameLayout.CardFrameType.FRONT) {
            CardLayout cardLayout = null;
            // The saved contact is refreshed from the database when it has an id, matching what
            // onCreate does with the argument contact.
            if (savedInstanceState != null && savedInstanceState.containsKey(CARD_LAYOUT_FRONT)) {
                contact = (ContactWrapper) savedInstanceState.getSerializable(CONTACT);
                cardLayout = (CardLayout) savedInstanceState.getSerializable(CARD_LAYOUT_FRONT);
                if (contact != null && contact.getContactId() != null) {
                    try {
                        contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
                    } catch (SQLiteCheckedException e) {
                        e.printStackTrace();
                        contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
                    }
                }
            }

            if (cardLayout == null) {
                frontMeasureFinished = true;
            } else {
                loadFromSavedInstaceState(cardLayout, cardFrameFrontLayout);
            }
        } else {
            CardLayout cardLayout = null;
            // Same restore as the front, applied to the back layout with the same saved
            // CardLayout.
            if (savedInstanceState != null && savedInstanceState.containsKey(CARD_LAYOUT_FRONT)) {
                contact = (ContactWrapper) savedInstanceState.getSerializable(CONTACT);
                cardLayout = (CardLayout) savedInstanceState.getSerializable(CARD_LAYOUT_FRONT);
                if (contact != null && contact.getContactId() != null) {
                    try {
                        contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
                    } catch (SQLiteCheckedException e) {
                        e.printStackTrace();
                        contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
                    }
                }
            }

            if (cardLayout == null) {
                backMeasureFinished = true;
            } else {
                loadFromSavedInstaceState(cardLayout, cardFrameBackLayout);
            }
        }

        // The two flags start false on a new instance and are never reset, so this runs once,
        // after the second face without saved state reports.
        if (frontMeasureFinished && backMeasureFinished) {
            loadFromFragmentArguments();
        }
    }

    /**
     * Rebuilds one face from saved state, then re-selects the view that was active if it is on
     * this face. A photo picked while the fragment was gone is applied to it.
     */
    protected void loadFromSavedInstaceState(CardLayout cardLayout, CardFrameLayout cardFrameLayout) {
        cardFrameLayout.restoreCardLayout(cardLayout, getApplicationContext(), listener, true, contact);
        onCardLayoutRestored(cardLayout, null, cardFrameLayout);
        if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVE_VIEW_ID)) {
            int activeViewId = savedInstanceState.getInt(ACTIVE_VIEW_ID);

            // An id of -1 (View.NO_ID) finds no view, so nothing is selected when nothing was
            // saved as active.
            View restoredActiveView = cardFrameLayout.findViewById(activeViewId);
            if (restoredActiveView != null) {
                setActiveView(restoredActiveView);
            }

            // The pending photo is applied only when the restored selection is an image view. The
            // fields are not cleared, so restoring the other face may apply the photo again.
            if (activityResultAfterDestroyBitmap != null && activeView instanceof RichImageView) {
                RichImageView richImageView = (RichImageView) activeView;
                richImageView.setImageBitmap(activityResultAfterDestroyBitmap);
                richImageView.setFilename(activityResultAfterDestroyFilename);
            }

            if (activeView != null) {
                activeView.setBackgroundResource(R.drawable.simple_grid_divider);
            }
        }
    }

    /**
     * Re-reads the contact from the arguments and refreshes it from the database. It chooses the
     * archive to open: the template's archive for a new card, otherwise the contact's own.
     */
    protected void loadFromFragmentArguments() {
        contact = (ContactWrapper) getArguments().getSerializable(CONTACT);

        if (contact != null && contact.getContactId() != null) {
            try {
                contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
            } catch (SQLiteCheckedException e) {
                contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
                e.printStackTrace();
            }
        }

        String archiveUrl = contact.getArchiveUrl();

        // A template argument means a new card: its archive replaces the contact's, and its id
        // becomes the front template id.
        if (getArguments().containsKey(CARD_TEMPLATE)) {
            // creating new card
            CardTemplateWrapper template = (CardTemplateWrapper) getArguments().getSerializable(CARD_TEMPLATE);
            archiveUrl = template.getArchiveUrl();
            cardTemplateId = template.getTemplateId();
        }

        // The front face shows the argument background at once, before the archive has loaded.
        if (getArguments().containsKey(CARD_BACKGROUND)) {
            CardBackgroundWrapper background = (CardBackgroundWrapper) getArguments().getSerializable(CARD_BACKGROUND);
            cardFrameFrontLayout.setBackgroundImagePath(background.getBackgroundUrl(), null);
            cardBackgroundId = background.getBackgroundId();
        }

        // A null or empty archive name loads nothing, so the faces keep only what was set above.
        if (archiveUrl != null && !archiveUrl.equals("")) {
            File zipFile = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
            loadCard(zipFile, getActivity(), listener, contact, true);
        }
    }

    /**
     * Opens a card archive on LoadCardTask. The activity indicator stays up until success or
     * failure. Both faces are restored from the same CardLayout, with the zip's parent directory
     * as the base for its files.
     */
    public void loadCard(final File zip, final Activity activity, final OnWysiwygTouchListener listener,
                         final ContactWrapper contact, final boolean editMode) {
        ActivityHelper.showActivityIndicator(activity);
        new LoadCardTask(activity.getApplicationContext(), false) {

            public void onTaskStarted() {
            }

            public void onSuccess(CardLayout result, ContactWrapper c, boolean hasToUpdate) {
                cardFrameFrontLayout.restoreCardLayout(result, activity, zip.getParent(), listener, editMode, contact, cardVer);
                cardFrameBackLayout.restoreCardLayout(result, activity, zip.getParent(), listener, editMode, contact, cardVer);
                ActivityHelper.hideActivityIndicator();

                onCardLayoutRestored(result, contact, cardFrameFrontLayout);
                onCardLayoutRestored(result, contact, cardFrameBackLayout);

                // Read again from the arguments. It is null for the short factory, and then the
                // contrast pass below is skipped.
                CardBackgroundWrapper background = (CardBackgroundWrapper) getArguments().getSerializable(CARD_BACKGROUND);

                if (paramEditMode) {
                    FlurrySendEventHelper.sendCardCreateEditGraphicScreen(CardCreateModeParam.Value.EDIT_CARD,
                            result.getCardTemplateId(), null);
                }

                // Contrast pass over the front face only: on a dark background text turns white
                // and icons white; on a light one icons turn black and text keeps its color.
                if (background != null) {
                    for (int i = 0; i < cardFrameFrontLayout.getChildCount(); ++i) {
                        View v = cardFrameFrontLayout.getChildAt(i);
                        if (v instanceof RichEditText && background.isDark())
                            ((RichEditText) v).setTextColor(Color.WHITE);
                        if (v instanceof RichImageView) {
                            RichImageView riv = (RichImageView) v;
                            riv.setIconColor(background.isDark() ? Color.WHITE : Color.BLACK);
                        }
                    }

                    // A background id of 0 paints the background's color on whichever face is
                    // currently showing.
                    if (cardBackgroundId != null && cardBackgroundId == 0) {
                        if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
                            cardFrameFrontLayout.setBackgroundImageColor(background.getColor());
                        } else {
                            cardFrameBackLayout.setBackgroundImageColor(background.getColor());
                        }
                    }
                }
            }

            // Loading failed: the dialog's dismissal finishes the host activity, and any exception
            // from finish is ignored.
            public void onFail(CardLayout result, ContactWrapper contact) {
                ActivityHelper.hideActivityIndicator();
                ActivityHelper.showSimpleDialog(activity, R.string.alert_title_error, R.string.error_occurred_while_opening_card, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // we couldn't load card, finish activity
                        try {
                            activity.finish();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Exceptions are handled the same way as a failed load.
            public void onException(Exception e, boolean hasToUpdate) {
                onFail(null, null);
            }
        }.execute(zip);
    }

    /**
     * called when single card layout has been restored
     *
     * @param cardLayout - originally saved card layout
     */
    public void onCardLayoutRestored(CardLayout cardLayout, ContactWrapper contact, CardFrameLayout cardFrameLayout) {
        cardFrameLayout.setBorderVisibility(false);

        // Each id is taken from the layout only while still null, so ids already set from the
        // arguments or by a background change win. When the second face calls this, the ids
        // already set stay unchanged.
        if (cardTemplateId == null) {
            cardTemplateId = cardLayout.getCardTemplateId();
        }
        if (cardTemplateBackId == null) {
            cardTemplateBackId = cardLayout.getCardTemplateBackId();
        }
        if (cardBackgroundId == null) {
            cardBackgroundId = cardLayout.getCardBackgroundId();
        }
        if (cardBackgroundBackId == null) {
            cardBackgroundBackId = cardLayout.getCardBackgroundBackId();
        }
    }

    /**
     * Codes 1 and 2 come from the camera and the gallery (see onPhotoSourceSelected) and check the
     * result code inside handleNewImage. The other codes act only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 || requestCode == 2) {
            handleNewImage(requestCode, resultCode, intent);
        } else if (requestCode == CHANGE_BACKGROUND_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CardBackgroundWrapper background = (CardBackgroundWrapper) intent.getSerializableExtra(CARD_BACKGROUND);
            if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
                if (background.hasCustomColor()) {
                    cardFrameFrontLayout.setBackgroundImageColor(background.getColor());
                }
                Logger.i("front background url " + background.getBackgroundUrl());
                cardFrameFrontLayout.setBackgroundImagePath(background.getBackgroundUrl(), null);
                cardBackgroundId = background.getBackgroundId();
            } else {
                if (background.hasCustomColor()) {
                    cardFrameBackLayout.setBackgroundImageColor(background.getColor());
                }
                Logger.i("back background url " + background.getBackgroundUrl());
                cardFrameBackLayout.setBackgroundImagePath(background.getBackgroundUrl(), null);
                cardBackgroundBackId = background.getBackgroundId();
            }
        } else if (requestCode == CHANGE_CONTACT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ContactWrapper contact = (ContactWrapper) intent.getSerializableExtra(CONTACT);
            this.contact = contact;
            // we are not saving contact here but update EditTexts with new data
            cardFrameFrontLayout.setDataFromContact(contact, true);
            cardFrameBackLayout.setDataFromContact(contact, true);
        }
    }

    /**
     * Decodes the picked photo and applies it to the active image view, or parks it for
     * restoration. The camera result gets a timestamp filename and the gallery result its content
     * URI string; saveImageDrawable later stores the file under that name's hash code.
     */
    private void handleNewImage(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                String filename = String.valueOf(System.currentTimeMillis());
                Bitmap bitmap = null;

                if (requestCode == 2) {
                    // 512 is passed to MediaHelper as its size argument for both sources.
                    bitmap = MediaHelper.getBitmapFromGallery(intent, 512, getApplicationContext());
                    filename = intent.getData().toString();
                }

                if (requestCode == 1) {
                    bitmap = MediaHelper.getBitmapFromFile(MediaHelper.getFileFromCamera(512,
                            getApplicationContext()), 512);
                }


                // Only a selected RichImageView takes the photo directly; otherwise the photo is
                // kept for loadFromSavedInstaceState.
                if (bitmap != null && activeView instanceof RichImageView) {
                    RichImageView richImageView = (RichImageView) activeView;
                    richImageView.setImageBitmap(bitmap);
                    richImageView.setFilename(filename);
                } else if (bitmap != null) {
                    // no active image view yet, kept until the view is restored
                    activityResultAfterDestroyBitmap = bitmap;
                    activityResultAfterDestroyFilename = filename;
                }
            } catch (Exception e) {
                // Any decoding failure, including a null intent or null data, ends in the generic
                // error dialog.
                e.printStackTrace();
                ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.alert_error_unknown_error);
            }
        }
    }

    /**
     * Marks that a sync is needed and refreshes all card widgets. It then returns to PagerActivity
     * with CLEAR_TOP and SINGLE_TOP, which reuses a running instance and closes the activities
     * above it; CARD_CREATED tells it a card was made.
     */
    @Override
    public void onCardLayoutSaved(File zipFile) {
        PropertiesManager.setPerformSync(getActivity(), true);

        CardWidgetProvider.updateAllCardWidgets(getApplicationContext());

        Intent i = PagerActivity.prepareIntent(getApplicationContext());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(CARD_CREATED, true);
        startActivity(i);
    }

    /**
     * Null entries are skipped, so it is safe before onActivityCreated has found the controls.
     * Hiding the defined-colors row also clears all five swatch highlights.
     */
    private void hideViews(View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(View.GONE);
                if (v == definedColorsLayout) {
                    definedColor1.setBackgroundDrawable(null);
                    definedColor2.setBackgroundDrawable(null);
                    definedColor3.setBackgroundDrawable(null);
                    definedColor4.setBackgroundDrawable(null);
                    definedColor5.setBackgroundDrawable(null);
                }
            }
        }
    }

    private void showViews(View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One dispatcher for every toolbar and menu button. Any click first closes an open menu and
     * resets editBackgroundColor. Each id is tested separately, and a click matches only its own
     * id.
     */
    @Override
    public void onClick(View v) {
        editBackgroundColor = false;
        if (floatingMenu.isOpened()) {
            floatingMenu.close(true);
        }

        // Swaps the floating button for the opened menu; closing the menu swaps them back through
        // the toggle listener.
        if (v.getId() == R.id.show_fab_menu) {
            showFab.hide(false);
            floatingMenu.showMenu(false);
            floatingMenu.open(true);
        }

        if (v.getId() == R.id.back && getActivity() != null) {
            getActivity().onBackPressed();
        }

        if (v.getId() == R.id.rte_color_picker) {
            // The picker popup is 200 by 184 dp. This button is shown only by the setActiveView
            // branches that also call createPickerView, so pickerView exists here.
            createDropDownPopup(pickerView, 200, 184);
            hideViews(textOptionsMenu);
        }

        if (v.getId() == R.id.rte_text_options) {
            createDropDownPopup(attributesView);
        }

        // The save button asks through the exit dialog rather than saving at once.
        if (v.getId() == R.id.save_card) {
            showExitDialog();
        }

        if (v.getId() == R.id.rte_add_new) {
            hideViews(definedColorsLayout, textOptionsMenu);
            // Fields already placed on both faces are passed to the selector; the chosen type
            // comes back through onFieldSelected.
            ArrayList<WysiwygFieldType> existingFields = cardFrameFrontLayout.getExistingFields();
            existingFields.addAll(cardFrameBackLayout.getExistingFields());
            NewFieldSelectorListDialogFragment f = NewFieldSelectorListDialogFragment.newInstance(existingFields);
            ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
        }

        // Removes the active view from the face that is showing. rotateCard is always preceded by
        // deactivateActiveView, so the active view belongs to the current face.
        if (v.getId() == R.id.rte_remove && activeView != null) {
            space.setVisibility(View.VISIBLE);
            hideViews(textSize, textOptionsMenu, textOptions, colorPicker, definedColorsLayout,
                    smaller, bigger, remove, wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
            if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
                cardFrameFrontLayout.removeView(activeView);
            } else {
                cardFrameBackLayout.removeView(activeView);
            }
            activeView = null;
        }

        if (v.getId() == R.id.rte_background_image_select) {
            hideViews();
            FlurrySendEventHelper.sendCardCreateSelectBackgroundImageClick();

            // Opens the background chooser for the current template; the result returns with
            // CHANGE_BACKGROUND_REQUEST_CODE. Database errors show the SQLite error dialog.
            BcbDAO bcbDAO = BcbDAO.getInstance(getApplicationContext());
            try {
                CardTemplateWrapper template = bcbDAO.getCardTemplateById(cardTemplateId);
                Intent intent = BackgroundChangerActivity.prepareIntent(getApplicationContext(), template, true);
                startActivityForResult(intent, CHANGE_BACKGROUND_REQUEST_CODE);
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
                BcbDAO.showSQLiteErrorDialog(getActivity());
            }
        }

        if (v.getId() == R.id.rte_edit_profile) {
            BcbDAO bcbDAO = BcbDAO.getInstance(getApplicationContext());
            try {
                CardTemplateWrapper template = bcbDAO.getCardTemplateById(cardTemplateId);
                CardBackgroundWrapper background = bcbDAO.getCardBackgroundById(cardBackgroundId);
                // Copies the typed field values into the contact first, so the contact editor
                // opens on what is shown on the card.
                saveContact();
                Intent intent = ContactEditorActivity.prepareIntent(template, background, contact, getApplicationContext(), true);
                startActivityForResult(intent, CHANGE_CONTACT_REQUEST_CODE);
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
        }

        if (v.getId() == R.id.rte_turn_card) {
            FlurrySendEventHelper.sendCardCreateFlipClick();

            // Clears the selection and hides its controls before the flip, so no control still
            // points at a view on the face being hidden.
            hideViews(textSize, textOptionsMenu, textOptions, colorPicker, definedColorsLayout,
                    bigger, smaller, remove);
            space.setVisibility(View.VISIBLE);
            editBackgroundColor = false;
            deactivateActiveView();

            rotateCard();
        }

        // Text grows by its own font step; images grow 10 px in width. A line grows 10 px in
        // length when vertical (height greater than width) and otherwise 1 px in thickness, so a
        // 320 by 4 horizontal line becomes 320 by 5.
        if (v.getId() == R.id.rte_bigger) {
            hideViews(definedColorsLayout, textOptionsMenu);
            if (activeView instanceof RichEditText) {
                RichEditText editText = (RichEditText) activeView;
                Integer newTextSize = editText.increaseFontSize();
                textSize.setText(newTextSize.toString());
            } else if (activeView instanceof RichImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();
                params.width += 10;
                activeView.setLayoutParams(params);
            } else if (activeView instanceof LineImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();

                if (params.height > params.width) {
                    params.height += 10;
                } else {
                    params.height += 1;
                }
                activeView.setLayoutParams(params);
            }
        }

        if (v.getId() == R.id.rte_smaller) {
            hideViews(definedColorsLayout, textOptionsMenu);
            if (activeView instanceof RichEditText) {
                RichEditText editText = (RichEditText) activeView;
                Integer newTextSize = editText.decreaseFontSize();
                textSize.setText(newTextSize.toString());
            } else if (activeView instanceof RichImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();
                // Image widths shrink by 10 px per tap.
                params.width -= 10;
                activeView.setLayoutParams(params);
            } else if (activeView instanceof LineImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();
                int oldHeight = params.height;

                if (params.height > params.width) {
                    params.height -= 10;
                } else {
                    params.height -= 1;
                }

                // line is too short
                if ((params.height - activeView.getPaddingTop() - activeView.getPaddingBottom() <= 0)) {
                    params.height = oldHeight;
                }

                activeView.setLayoutParams(params);
            }
        }

        // For horizontal lines (width greater than height) the length grows by 10 px; for vertical
        // or square lines the thickness grows by 1 px.
        if (v.getId() == R.id.rte_wide) {
            hideViews(definedColorsLayout, textOptionsMenu);

            if (activeView instanceof LineImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();

                if (params.height < params.width) {
                    params.width += 10;
                } else {
                    params.width += 1;
                }

                activeView.setLayoutParams(params);
            }
        }

        if (v.getId() == R.id.rte_narrow) {
            hideViews(definedColorsLayout, textOptionsMenu);

            if (activeView instanceof LineImageView) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) activeView.getLayoutParams();
                int oldWidth = params.width;

                // The mirror of narrow's counterpart: the change is undone if no width would
                // remain inside the left and right padding.
                if (params.height < params.width) {
                    params.width -= 10;
                } else {
                    params.width -= 1;
                }

                // line is too short
                if ((params.width - activeView.getPaddingRight() - activeView.getPaddingLeft() <= 0)) {
                    params.width = oldWidth;
                }

                activeView.setLayoutParams(params);
            }
        }
    }

    /**
     * rotates card by 180 degree
     */
    protected void rotateCard() {
        // if user is not paid member show dialog about buying paid version
        if (PaymentHelper.isPaidVersion(getApplicationContext())) {
            // Free users see the buy dialog and the face does not change. currentCard is switched
            // before the animations start, and both faces animate at once on the thread pool
            // rather than one after the other on the default serial executor.
            if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
                currentCard = CardFrameLayout.CardFrameType.BACK;
                // The face being left gets false as the second argument and the face being shown
                // gets true.
                new AnimateRotationTask(cardFrameFrontLayout, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AnimateRotationTask(cardFrameBackLayout, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                currentCard = CardFrameLayout.CardFrameType.FRONT;
                new AnimateRotationTask(cardFrameBackLayout, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AnimateRotationTask(cardFrameFrontLayout, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_card_reverse_project, false, getChildFragmentManager());
        }
    }

    /**
     * Every branch ends in saveCard; the branches only decide the contact's account id. Example:
     * with a subscription, no always-ask setting and default account 7, a contact with no account
     * gets 7 if that account can create cards. A contact set to NO_SYNC_ACCOUNT_ID is saved with a
     * null account id.
     */
    private void saveCardOrAskAboutCardAccount() {
        Context context = getApplicationContext();
        boolean subscriptionActive = PropertiesManager.isSubscriptionActive(context);
        boolean alwaysAskAboutSyncAccount = PropertiesManager.getAlwaysAskAboutSyncAccount(context);
        long defaultAccountId = PropertiesManager.getDefaultAccountId(context);

        // Makes sure a contact exists before any branch reads or sets its account id.
        ensureContact();

        if (!subscriptionActive) {
            saveCard();
        } else if (!alwaysAskAboutSyncAccount && defaultAccountId > 0) {
            AccountWrapper defaultAccount = AccountsSingleton.INSTANCE.getAccountById(defaultAccountId,
                    getApplicationContext());

            if (contact.getAccountId() != null) {
                if (contact.getAccountId().equals(AccountWrapper.NO_SYNC_ACCOUNT_ID)) {
                    contact.setAccountId(null);
                }
                saveCard();
            } else if (defaultAccount != null && defaultAccount.isCanCreate()) {
                contact.setAccountId(defaultAccountId);
                saveCard();
            } else {
                // default account is missing or cannot create cards
                saveCard();
            }
        } else {
            saveCard();
        }
    }

    /**
     * An account chosen elsewhere is assigned to the contact, which is then saved.
     */
    @Override
    public void onAccountSelect(AccountWrapper account) {
        ensureContact();
        contact.setAccountId(account.getAccountId());
        saveCard();
    }

    /**
     * Shows the indicator, deselects and turns off borders before the layout is captured, so the
     * selection highlight and the borders stay out of the screenshots. saveContact runs before
     * saveCardLayout because createContactBase sets the directory url that the layout is saved
     * into.
     */
    private void saveCard() {
        Context context = getApplicationContext();

        ActivityHelper.showActivityIndicator(getActivity());

        deactivateActiveView();
        hideViews(definedColorsLayout, textOptionsMenu);
        cardFrameFrontLayout.getBorderVisibility();
        saveContact();
        cardFrameFrontLayout.setBorderVisibility(false);
        cardFrameBackLayout.setBorderVisibility(false);
        try {
            // The directory url is non-null here, so this save deletes the old card directory and
            // writes screenshots, images and backgrounds into a fresh one.
            CardLayout cardLayoutFront = saveCardLayout(contact.getDirectoryUrl(), contact);
            // Every outcome of the task hides the indicator; only success goes on to
            // onCardLayoutSaved and leaves the editor.
            SaveCardTask saveCardTask = new SaveCardTask(context, contact, true) {
                public void onTaskStarted() {
                }

                public void onSuccess(File result) {
                    ShHelper.Card.TAG_CREATE_BUSINESS_CARD();
                    onCardLayoutSaved(result);
                    cardFrameFrontLayout.setBorderVisibility(false);
                    cardFrameBackLayout.setBorderVisibility(false);
                    ActivityHelper.hideActivityIndicator();
                }

                public void onFail(File result) {
                    ActivityHelper.hideActivityIndicator();
                    ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.alert_error_unknown_error);
                }

                public void onException(Exception e) {
                    ActivityHelper.hideActivityIndicator();
                    ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.alert_error_unknown_error);
                }

                @Override
                public void onInsufficientStorage(IOException e) {
                    ActivityHelper.hideActivityIndicator();
                    FileManager.showInsufficientStorageDialog(WysiwygFragment.this.getActivity(), false);
                }
            };
            saveCardTask.execute(cardLayoutFront);
        } catch (IOException e) {
            // An IOException while building the layout is reported as insufficient storage.
            e.printStackTrace();
            ActivityHelper.hideActivityIndicator();
            FileManager.showInsufficientStorageDialog(getActivity(), false);
        }
    }

    private CardLayout saveCardLayout(ContactWrapper contact) throws IOException {
        return saveCardLayout(null, contact);
    }

    // Deletes all files and subdirectories under dir, then dir itself.
    // Returns whether dir itself was deleted.
    private static boolean deleteDirectory(File dir) {
        // Depth first: files and subdirectories are removed before the directory itself. Example:
        // for dir/a.jpg and dir/sub/b.png, b.png and sub are removed, then a.jpg, then dir.
        // Deletion failures inside are ignored.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

        // False when dir did not exist or could not be removed.
        return dir.delete();
    }

    /**
     * Builds the CardLayout from both faces. Each child's z is its index in its face, so the child
     * order set by bringToFront is the stacking order that gets saved. A null directoryName skips
     * the delete, the screenshots and the background files.
     */
    private CardLayout saveCardLayout(String directoryName, ContactWrapper contact) throws IOException {

        if (directoryName != null) {//deletes old card layout from the directory so that only one layout is present
            // The directory is removed first so that the screenshots and images written below are
            // the only files in it.
            deleteDirectory(new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), directoryName));
            cardFrameFrontLayout.saveViewScreenShot(directoryName);
            cardFrameBackLayout.saveViewScreenShot(directoryName);
        }

        List<Draggable> draggables = new ArrayList<>();

        // Each face's ratio converts its pixel positions and sizes into stored units through
        // getDraggableSize.
        double draggableRatio = cardFrameFrontLayout.getDraggableRatio();
        for (int i = 0; i < cardFrameFrontLayout.getChildCount(); ++i) {

            View view = cardFrameFrontLayout.getChildAt(i);
            if (view instanceof RichImageView) {
                Image image = createDraggableImage(directoryName, contact, i, view, draggableRatio);
                draggables.add(image);

            } else if (view instanceof RichEditText) {
                Text text = createDraggableText(i, view, draggableRatio);
                draggables.add(text);
            } else if (view instanceof LineImageView) {
                Line line = createDraggableLine(i, view, draggableRatio);
                draggables.add(line);
            }
        }

        List<Draggable> draggablesBack = new ArrayList<>();

        double draggableRatioBack = cardFrameBackLayout.getDraggableRatio();
        for (int i = 0; i < cardFrameBackLayout.getChildCount(); ++i) {
            View view = cardFrameBackLayout.getChildAt(i);
            if (view instanceof RichImageView) {
                Image image = createDraggableImage(directoryName, contact, i, view, draggableRatioBack);
                draggablesBack.add(image);
            } else if (view instanceof RichEditText) {
                Text text = createDraggableText(i, view, draggableRatioBack);
                draggablesBack.add(text);
            } else if (view instanceof LineImageView) {
                Line line = createDraggableLine(i, view, draggableRatioBack);
                draggablesBack.add(line);
            }
        }

        // The front background path is set first and is replaced by the saved file name when a
        // directory is given. That name is null if the background could not be saved.
        CardLayout cardLayout = new CardLayout();
        cardLayout.setBackgroundImage(cardFrameFrontLayout.getBackgroundImagePath());
        // A face color of 0 is not stored, so the layout keeps its default background color.
        if (cardFrameFrontLayout.getColor() != 0) {
            cardLayout.setBackgroundColor(cardFrameFrontLayout.getColor());
        }
        cardLayout.setDraggable(draggables);
        cardLayout.setCardTemplateId(cardTemplateId);
        cardLayout.setCardBackgroundId(cardBackgroundId);

        if (directoryName != null) {
            cardLayout.setBackgroundImage(
                    saveCardBackground(directoryName, cardFrameFrontLayout.getBackgroundImageDrawable(), "backgroundImage.jpg"));
        }

        cardLayout.setBackgroundImageBack(cardFrameBackLayout.getBackgroundImagePath());
        if (cardFrameBackLayout.getColor() != 0) {
            cardLayout.setBackgroundColorBack(cardFrameBackLayout.getColor());
        }
        cardLayout.setDraggableBack(draggablesBack);
        cardLayout.setCardTemplateBackId(cardTemplateBackId);
        cardLayout.setCardBackgroundBackId(cardBackgroundBackId);

        if (directoryName != null) {
            cardLayout.setBackgroundImageBack(
                    saveCardBackground(directoryName, cardFrameBackLayout.getBackgroundImageDrawable(), "backgroundImageBack.jpg"));
        }

        return cardLayout;
    }

    /**
     * Field types not listed leave the text type unset. The x position includes RichEditText's
     * extra width for the given ratio, so that the stored x matches where the text itself starts.
     */
    protected Text createDraggableText(int i, View view, double draggableRatio) {
        FrameLayout.LayoutParams params;
        params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();

        RichEditText richEditText = (RichEditText) view;
        Text text = new Text();

        switch (richEditText.getFieldType()) {
            case TEXT_COMPANY_EMAIL:
            case TEXT_USER_EMAIL:
                text.setTextType("email");
                break;
            case TEXT_WEBSITE:
            case TEXT_COMPANY_WEBSITE:
                text.setTextType("website");
                break;
            case TEXT_PHONE:
            case TEXT_COMPANY_PHONE_LANDLINE:
            case TEXT_COMPANY_PHONE_MOBILE:
            case TEXT_USER_PHONE_MOBILE:
            case TEXT_USER_PHONE_LANDLINE:
                text.setTextType("phone");
                break;
            case TEXT_COMPANY_ADDRESS:
            case TEXT_COMPANY_CITY:
            case TEXT_COMPANY_COUNTRY:
            case TEXT_COMPANY_FAX:
            case TEXT_COMPANY_NAME:
            case TEXT_COMPANY_NIP:
            case TEXT_COMPANY_POSTCODE:
            case TEXT_USER_CORPORATE_TITLE:
            case TEXT_USER_NAME_AND_SURNAME:
            case TEXT:
                text.setTextType("text");
                break;
            default:
                break;
        }

        Logger.i("left = " + params.leftMargin + richEditText.getExtraWidthLeft() + richEditText.getPaddingLeft());

        // Example: a left margin of 100, an extra width of 10 and a padding of 6 at ratio 0.5 give
        // round(116 × 0.5) = 58.
        int draggableSize = getDraggableSize(params.leftMargin +
                RichEditText.getExtraWidthForEachSide(draggableRatio)
                + richEditText.getPaddingLeft(), draggableRatio);
        Logger.i("draggableSize X of text " + draggableSize);

        text.setX(draggableSize);
        text.setY(getDraggableSize(params.topMargin
                + view.getPaddingTop(), draggableRatio));
        text.setZ(i);

        text.setText(richEditText.getText().toString());
        text.setTextColor(richEditText.getCurrentTextColor());
        // The pixel text size is scaled by the same ratio as positions, keeping its fraction as a
        // float.
        float rawNewSize = Double.valueOf(richEditText.getTextSize() * draggableRatio).floatValue();
        text.setSize(rawNewSize);
        text.setAlignment(richEditText.getAlignment());
        text.setBold(richEditText.isBold());
        text.setItalic(richEditText.isItalic());
        text.setUnderline(richEditText.isUnderline());
        text.setReference(richEditText.getReference());
        text.setTypeface(richEditText.getTypefaceAssetsName());

        return text;
    }

    /**
     * The model subclass depends on the field type: a logo carries the company website and its
     * placeholder, and an icon carries its URL and color. Other images carry a placeholder name.
     * The image file is saved along the way.
     */
    protected Image createDraggableImage(String directoryName, ContactWrapper contact, int i, View view, double draggableRatio) {
        FrameLayout.LayoutParams params;
        params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();

        RichImageView imageView = (RichImageView) view;
        Image image;

        switch (imageView.getFieldType()) {
            case IMAGE_COMPANY_LOGO:
                image = new Logo();
                if (contact != null) {
                    String companyWebsite = contact.getCompanyWebsite();
                    ((Logo) image).setUrl(companyWebsite);
                }
                image.setPlaceholder("logo_placeholder_red.png");
                break;
            case IMAGE_FACEBOOK:
            case IMAGE_TWITTER:
            case IMAGE_GOOGLE_PLUS:
            case IMAGE_LINKED_IN:
            case IMAGE_SKYPE:
            case IMAGE_PLACE_ON_MAP:
            case IMAGE_YOUTUBE:
                image = new Icon();
                ((Icon) image).setUrl(imageView.getUrl());
                ((Icon) image).setIconColor(imageView.getIconColor());
                break;
            case IMAGE_USER_IMAGE:
                image = new Image();
                image.setPlaceholder("user_placeholder_2.png");
                break;
            case IMAGE:
            default:
                image = new Image();
                image.setPlaceholder("normal_placeholder.png");
        }

        // These log lines use the front face's width even when a back-face image is being
        // converted.
        Logger.i("image has X = " + params.leftMargin + " which is " + getDraggableSize(params.leftMargin, draggableRatio) + " b-points");
        Logger.i("frame layout has width = " + cardFrameFrontLayout.getMeasuredWidth()
                + " which is in b-points = " + getDraggableSize(cardFrameFrontLayout.getMeasuredWidth(), draggableRatio));

        image.setX(getDraggableSize(params.leftMargin
                + view.getPaddingLeft(), draggableRatio));
        image.setY(getDraggableSize(params.topMargin
                + view.getPaddingTop(), draggableRatio));
        image.setZ(i);

        // The file name from saveImageDrawable, or null when the view has no drawable or the write
        // fails.
        image.setImagePath(saveImageDrawable(imageView, directoryName, imageView.getFieldType()));
        image.setReference(imageView.getReference());

        // Height comes from the measured height and width from the layout width, both without
        // padding. Example: measured height 120 with 10 px padding on each side at ratio 0.5 gives
        // 50.
        int height = getDraggableSize(
                view.getMeasuredHeight()
                        - view.getPaddingTop() - view.getPaddingBottom(),
                draggableRatio);
        int width = getDraggableSize(params.width - view.getPaddingLeft() - view.getPaddingRight(),
                draggableRatio);
        image.setHeight(height);
        image.setWidth(width);

        return image;
    }

    /**
     * Position is stored the same way as for images. Width and height without padding become
     * thicknessX and thicknessY, so a horizontal line's length is in thicknessX.
     */
    protected Line createDraggableLine(int i, View view, double draggableRatio) {
        FrameLayout.LayoutParams params;
        params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();

        LineImageView imageView = (LineImageView) view;
        Line line = new Line();

        line.setX(getDraggableSize(params.leftMargin
                + view.getPaddingLeft(), draggableRatio));
        line.setY(getDraggableSize(params.topMargin
                + view.getPaddingTop(), draggableRatio));
        line.setZ(i);

        line.setColor(imageView.getLineColor());

        int height = getDraggableSize(
                params.height - view.getPaddingTop() - view.getPaddingBottom(),
                draggableRatio);
        int width = getDraggableSize(params.width - view.getPaddingLeft() - view.getPaddingRight(),
                draggableRatio);
        line.setThicknessX(width);
        line.setThicknessY(height);

        return line;
    }

    /**
     * Names the file after the hash code of the view's filename, so the same source gives the same
     * name. The bitmap is scaled by its longer edge to 512. Opaque bitmaps become JPEG at quality
     * 80 and the others lossless PNG, which keeps their transparency. Returns the name, or null on
     * failure or when there is no drawable.
     */
    private String saveImageDrawable(RichImageView imageView, String directoryName, WysiwygFieldType fieldType) {
        File file;
        if (imageView != null && imageView.getDrawable() != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            String filename = String.valueOf(imageView.getFilename().hashCode());

            Logger.i("bitmaputils create scaled bitmap for " +
                    (imageView.getFieldType() != null ? imageView.getFieldType().toString() : filename));
            bitmap = BitmapUtils.createScaledBitmap(bitmap,
                    BitmapUtils.BitmapScaleType.BY_LONGER_EDGE, 512);
            // With no directory, as in onSaveInstanceState, the image goes to the root of the new
            // cards directory.
            if (directoryName != null) {
                File zipContentDir = new File(BcbApplication.getNewBusinessCardsDirectory(
                        getApplicationContext()), directoryName);
                // Recreates the card directory, which saveCardLayout may have just deleted.
                zipContentDir.mkdirs();
                file = new File(zipContentDir, filename);
            } else {
                file = new File(BcbApplication.getNewBusinessCardsDirectory(
                        getApplicationContext()), filename);
            }
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
                if (BitmapUtils.isOpaque(bitmap)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
                outStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The stream is closed whether or not the write succeeded; a failure while closing
                // is only logged.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Logger.i("bitmaputils image saved : " + file.getAbsolutePath() + " "
                    + (fieldType != null ? fieldType.name() : ""));
            return filename;
        } else {
            return null;
        }

    }

    /**
     * Only bitmap drawables are saved, resized by createDesiredSizeBitmap to 1843 by 1024 and
     * written with the given file name. Any other drawable, or a failed write, returns null.
     */
    private String saveCardBackground(String directoryName, Drawable drawable, String filename) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                Logger.i("bitmaputils, create scaled background");
                bitmap = BitmapUtils.createDesiredSizeBitmap(bitmap, 1843, 1024);
                try {
                    BitmapUtils.saveBCBCardBitmap(directoryName, filename, bitmap, getApplicationContext());
                    return filename;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Non-negative sizes are scaled and rounded half up; negative ones, such as the WRAP_CONTENT
     * and MATCH_PARENT constants, are returned unchanged. Example: 47 at 0.75 gives 35.25, which
     * rounds to 35; 3 at 0.5 gives 1.5, which rounds to 2.
     */
    public static int getDraggableSize(int size, double draggableRatio) {
        if (size >= 0) {
            Double rawNewSize = size * draggableRatio;
            size = (int) Math.round(rawNewSize.doubleValue());
        }
        return size;
    }

    /**
     * Copies what the faces show into the contact: phone fields as normalized numbers, the user
     * image as its filename, and other fields through reflection by their reference. Free text,
     * websites and plain images are left out. The back face runs after the front, so for the same
     * reference the back's value is the one kept.
     */
    private ContactWrapper saveContact() {
        ensureContact();
        contact = createContactBase(contact, getApplicationContext());

        for (int i = 0; i < cardFrameFrontLayout.getChildCount(); ++i) {

            View view = cardFrameFrontLayout.getChildAt(i);
            if (view instanceof RichEditText) {
                RichEditText editText = (RichEditText) view;
                WysiwygFieldType fieldType = editText.getFieldType();

                // Only TEXT_PHONE is added through addNormalizedPhoneNumber; the other phone types
                // go through setFieldValue by reference.
                if (fieldType == WysiwygFieldType.TEXT_PHONE) {
                    contact.addNormalizedPhoneNumber(editText.getText().toString());
                } else if (fieldType == WysiwygFieldType.TEXT_WEBSITE || fieldType == WysiwygFieldType.TEXT) {
                    // not stored in the contact
                } else {
                    setFieldValue(editText.getReference(), editText.getText().toString(), contact);
                }
            }

            if (view instanceof RichImageView) {
                RichImageView imageView = (RichImageView) view;
                WysiwygFieldType fieldType = imageView.getFieldType();

                if (fieldType == WysiwygFieldType.IMAGE_USER_IMAGE) {
                    contact.setUserImage(imageView.getFilename());
                } else if (fieldType == WysiwygFieldType.IMAGE) {
                    // not stored in the contact
                } else {
                    // Icons and logos without a URL leave the contact field unchanged; URLs are
                    // trimmed before being stored.
                    if (imageView.getUrl() != null)
                        setFieldValue(imageView.getReference(), imageView.getUrl().trim(), contact);
                }
            }

        }

        for (int i = 0; i < cardFrameBackLayout.getChildCount(); ++i) {

            View view = cardFrameBackLayout.getChildAt(i);
            if (view instanceof RichEditText) {
                RichEditText editText = (RichEditText) view;
                WysiwygFieldType fieldType = editText.getFieldType();

                if (fieldType == WysiwygFieldType.TEXT_PHONE) {
                    contact.addNormalizedPhoneNumber(editText.getText().toString());
                } else if (fieldType == WysiwygFieldType.TEXT_WEBSITE || fieldType == WysiwygFieldType.TEXT) {
                    // not stored in the contact
                } else {
                    setFieldValue(editText.getReference(), editText.getText().toString(), contact);
                }
            }

            if (view instanceof RichImageView) {
                RichImageView imageView = (RichImageView) view;
                WysiwygFieldType fieldType = imageView.getFieldType();

                if (fieldType == WysiwygFieldType.IMAGE_USER_IMAGE) {
                    contact.setUserImage(imageView.getFilename());
                } else if (fieldType == WysiwygFieldType.IMAGE) {
                    // not stored in the contact
                } else {
                    if (imageView.getUrl() != null)
                        setFieldValue(imageView.getReference(), imageView.getUrl().trim(), contact);
                }
            }

        }

        return contact;
    }

    /**
     * generate card id/timestamp, set local_changes and other fields. Doesn't save data to database
     */
    public static ContactWrapper createContactBase(ContactWrapper contact, Context context) {
        if (contact.getCardId() == null) {//ensure that there is only one card id for the contact
            contact.setCardId(DeviceIdGenerator.getId(context) + "_" + System.currentTimeMillis());
        }


        // The directory name is the name, then the surname, then the card id, all joined. Example:
        // name "Ann", surname "Lee" and id "D_5" give "AnnLeeD_5", and a bitmap url of
        // "AnnLeeD_5/bitmap".
        String cardFilename = contact.getCardId();
        if (contact.getUserSurname() != null) {
            cardFilename = contact.getUserSurname() + cardFilename;
        }
        if (contact.getUserName() != null) {
            cardFilename = contact.getUserName() + cardFilename;
        }

        contact.setCardBitmapUrl(cardFilename + "/bitmap");
        contact.setDirectoryUrl(cardFilename);
        // The company logo field is always set to the company website.
        contact.setCompanyLogo(contact.getCompanyWebsite());
        contact.setOwner(true);
        contact.setLocalChanges(true);
        contact.setLocalUpdateDate(System.currentTimeMillis());
        contact.setOcr(false);
        contact.setScanned(false);

        return contact;
    }

    private void ensureContact() {
        if (contact == null) {
            contact = new ContactWrapper();
        }
    }

    /**
     * The reference is turned into a property name by CardFrameLayout and set with ReflectionUtil.
     * Any failure, such as an unknown reference, is logged and the field is skipped.
     */
    private void setFieldValue(String fieldName, Object fieldValue, ContactWrapper contact) {
        try {
            fieldName = CardFrameLayout.toJavaMethodNameWithSplits(fieldName);

            ReflectionUtil.setPropertyValue(fieldName, contact, fieldValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a contrasting default color for the current face: from the stored background's dark
     * flag, or from the face color when no background is found. It then builds a line, a text or
     * an image view, depending on whether the type name starts with "TEXT".
     */
    @Override
    public void onFieldSelected(WysiwygFieldType type, String name) {
        int color;
        CardBackgroundWrapper background = getBackground();
        CardFrameLayout cfl = currentCard == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontLayout : cardFrameBackLayout;

        if (background != null) {
            color = background.isDark() ? Color.WHITE : Color.BLACK;
        } else {
            boolean isDarkColor = selectedColorIsDark(cfl.getColor());
            color = isDarkColor ? Color.WHITE : Color.BLACK;
        }

        if (type == WysiwygFieldType.LINE_HORIZONTAL || type == WysiwygFieldType.LINE_VERTICAL) {
            addNewLine(type, color);
        } else if (type.toString().startsWith("TEXT")) {
            addNewEditTextView(type, color);
        } else {
            addNewImageView(type, color);
        }
    }

    /**
     * New text views take the contact's data for the field type and use the type as their
     * reference for saveContact.
     */
    protected void addNewEditTextView(WysiwygFieldType fieldType, int color) {
        CardFrameLayout layout = currentCard == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontLayout : cardFrameBackLayout;
        RichEditText newView = CardFrameLayout.createNewEditText(
                getActivity(), fieldType, contact, layout, cardVer);
        newView.setTextColor(color);
        newView.setReference(fieldType);
        addNewView(newView);
    }

    /**
     * New lines are 160 dp long in their own direction; their thickness is whatever
     * createNewLineView set.
     */
    protected void addNewLine(WysiwygFieldType fieldType, int color) {
        CardFrameLayout cfl = currentCard == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontLayout : cardFrameBackLayout;
        LineImageView newView = CardFrameLayout.createNewLineView(
                getActivity(), fieldType, cfl);
        ViewGroup.LayoutParams layoutParams = newView.getLayoutParams();
        int dimen = DimenConverter.dpToPx(getContext(), 160);
        switch (fieldType) {
            case LINE_HORIZONTAL:
                layoutParams.width = dimen;
                break;
            case LINE_VERTICAL:
                layoutParams.height = dimen;
                break;
            default:
                break;
        }
        newView.setLayoutParams(layoutParams);
        newView.setLineColor(color);
        addNewView(newView);
    }

    /**
     * Chooses the placeholder by type, adds the view, then sizes it. Social and map icons take the
     * width of the widest Facebook, Google Plus, Twitter, LinkedIn or Skype icon already on the
     * front face, but no less than 47 dp. Logos are 160 dp wide.
     */
    protected void addNewImageView(WysiwygFieldType fieldType, int color) {
        String placeholderFilename = "normal_placeholder.png";
        if (fieldType == WysiwygFieldType.IMAGE_USER_IMAGE) {
            placeholderFilename = "user_placeholder_2.png";
        } else if (fieldType == WysiwygFieldType.IMAGE_COMPANY_LOGO) {
            placeholderFilename = "logo_placeholder_red.png";
        }

        CardFrameLayout cfl = currentCard == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontLayout : cardFrameBackLayout;

        RichImageView newView = CardFrameLayout.createNewImageView(getActivity(),
                placeholderFilename, fieldType, contact, cfl, cardVer);
        newView.setReference(fieldType);
        addNewView(newView);

        if (fieldType != null) {

            ViewGroup.LayoutParams layoutParams = newView.getLayoutParams();
            int dimen = DimenConverter.dpToPx(getContext(), 47);
            // Only the front face's children are scanned, whichever face is showing.
            for (int i = 0; i < cardFrameFrontLayout.getChildCount(); i++) {
                View v = cardFrameFrontLayout.getChildAt(i);
                if (v instanceof RichImageView) {
                    RichImageView riv = (RichImageView) v;
                    if (riv.getFieldType() == WysiwygFieldType.IMAGE_FACEBOOK
                            || riv.getFieldType() == WysiwygFieldType.IMAGE_GOOGLE_PLUS
                            || riv.getFieldType() == WysiwygFieldType.IMAGE_TWITTER
                            || riv.getFieldType() == WysiwygFieldType.IMAGE_LINKED_IN
                            || riv.getFieldType() == WysiwygFieldType.IMAGE_SKYPE) {
                        dimen = Math.max(dimen, riv.getWidth());
                    }
                }
            }
            if (fieldType == WysiwygFieldType.IMAGE_COMPANY_LOGO
                    || fieldType == WysiwygFieldType.LINE_HORIZONTAL
                    || fieldType == WysiwygFieldType.LINE_VERTICAL) {
                dimen = DimenConverter.dpToPx(getContext(), 160);
            }
            switch (fieldType) {
                case IMAGE_COMPANY_LOGO:
                    layoutParams.width = dimen;
                    break;
                case IMAGE_FACEBOOK:
                case IMAGE_TWITTER:
                case IMAGE_GOOGLE_PLUS:
                case IMAGE_LINKED_IN:
                case IMAGE_SKYPE:
                case IMAGE_PLACE_ON_MAP:
                case IMAGE_YOUTUBE:
                    layoutParams.width = dimen;
                    newView.setIconColor(color);
                    break;
                default:
                    break;
            }
            newView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up the current face's background by its id; a database error gives null, and
     * onFieldSelected then judges the face color instead.
     */
    private CardBackgroundWrapper getBackground() {
        CardBackgroundWrapper background = null;
        if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
            try {
                background = BcbDAO.getInstance(getActivity()).getCardBackgroundById(cardBackgroundId);
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                background = BcbDAO.getInstance(getActivity()).getCardBackgroundById(cardBackgroundBackId);
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
        }
        return background;
    }

    /**
     * Dark means an HSV value below 0.5. Example: 0xFF404040 has value 64/255 ≈ 0.25, so it is
     * dark and new fields get white. A face color of 0 has value 0 and counts as dark too.
     */
    private boolean selectedColorIsDark(int selectedColor) {
        int r = Color.red(selectedColor);
        int g = Color.green(selectedColor);
        int b = Color.blue(selectedColor);
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        return hsv[2] < 0.5f;
    }

    /**
     * setActiveView runs before addView, so the toolbar is already set for the new view when it
     * appears. The view is added to the face that is showing.
     */
    protected void addNewView(View newView) {
        if (activeView != null) {
            activeView.setBackgroundDrawable(null);
        }

        newView.setOnTouchListener(listener);
        setActiveView(newView);
        activeView.setBackgroundResource(R.drawable.simple_grid_divider);

        if (currentCard == CardFrameLayout.CardFrameType.FRONT) {
            cardFrameFrontLayout.addView(newView);
        } else {
            cardFrameBackLayout.addView(newView);
        }
    }

    /**
     * bringToFront moves the view to the end of its face's children, which also gives it the
     * highest z when saved. A second tap on an already active view opens its editor: the photo
     * source dialog for images, a URL editor for icons other than the map, or the cursor for text.
     */
    @Override
    public void onSingleTapUp(View v, MotionEvent event) {
        v.bringToFront();

        if (activeView == v && v instanceof RichImageView) {
            RichImageView riv = (RichImageView) v;
            boolean icon = riv.isIcon();
            if (!icon) {
                MediaHelper.SelectPhotoSourceDialogFragment dialog = MediaHelper.createDialogForCameraOrGallery();
                ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
            } else if (riv.getFieldType() != WysiwygFieldType.IMAGE_PLACE_ON_MAP) {
                TextEditorDialogFragment dialog = TextEditorDialogFragment.newInstance(riv.getUrl());
                ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
            }
        }

        if (activeView == v && v instanceof RichEditText) {
            RichEditText editText = (RichEditText) v;
            editText.setActiveFromTouch(getActivity(), event);
        }

        setActiveView(v);
        Logger.d("activeView instanceof " + activeView.getClass().getSimpleName());
    }

    /**
     * Only icons store the edited text, as their URL; other views ignore it.
     */
    @Override
    public void onTextEdited(String newText) {
        if (activeView instanceof RichImageView) {
            RichImageView riv = (RichImageView) activeView;
            boolean icon = riv.isIcon();
            if (icon) {
                riv.setUrl(newText);
            }
        }
    }

    /**
     * Leaving a selection for anything other than a text field hides the keyboard. The controls
     * shown depend on the new view's type: size, style and color for text; color only for icons;
     * color and wide/narrow for lines. Bigger, smaller and remove appear for any non-null view.
     */
    protected void setActiveView(View v) {
        if (activeView != null && !(v instanceof EditText)) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }

        activeView = v;

        if (v instanceof RichEditText) {
            RichEditText editText = (RichEditText) v;

            // The size label shows the pixel size truncated to a whole number.
            Float floatTextSize = editText.getTextSize();
            textSize.setText(Integer.toString(floatTextSize.intValue()));

            textSize.setVisibility(View.VISIBLE);
            space.setVisibility(View.GONE);

            int currentTextColor = editText.getCurrentTextColor();
            createPickerView(currentTextColor);
            editText.getTypefaceAssetsName();

            attributesView.setBoldViewResource(editText);
            attributesView.setItalicViewResource(editText);
            attributesView.setUnderlineViewResource(editText);
            attributesView.setAlignmentViewsResources(editText);

            showViews(textOptions, colorPicker, textSize);
            hideViews(wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
        } else if (v instanceof RichImageView) {
            // Plain images hide the color picker button, and only icons get it, because only text,
            // icons and lines have a color to change.
            showViews(space);
            textSize.setText("");
            hideViews(textSize, textOptions, wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
            if (((RichImageView) v).isIcon()) {
                showViews(colorPicker);
                createPickerView(((RichImageView) v).getIconColor());
            } else {
                hideViews(colorPicker);
            }
        } else if (v instanceof LineImageView) {
            hideViews(textOptions, textSize, space);
            showViews(colorPicker, wide, narrow, wideNarrowHorizontalIcon, wideNarrowVerticalIcon);
            LineImageView imageView = (LineImageView) v;
            int lineColor = imageView.getLineColor();

            createPickerView(lineColor);
        }

        if (v != null) {
            showViews(bigger, smaller, remove);
        }
    }

    /**
     * A finished touch re-highlights the view and re-selects it, which refreshes the toolbar for
     * it.
     */
    @Override
    public void onTouchUp(View v) {
        v.setBackgroundResource(R.drawable.simple_grid_divider);
        setActiveView(v);
    }

    /**
     * Starting a touch raises the view, moves the highlight from the old selection to it and hides
     * the style and swatch menus.
     */
    @Override
    public void onTouchDown(View v) {
        v.bringToFront();
        if (activeView instanceof RichEditText) {
            RichEditText editText = (RichEditText) activeView;
            editText.setCursorVisible(false);
        }

        if (activeView != null) {
            activeView.setBackgroundDrawable(null);
        }

        v.setBackgroundResource(R.drawable.simple_grid_divider);
        setActiveView(v);
        editBackgroundColor = false;
        hideViews(textOptionsMenu, definedColorsLayout);
    }

    /**
     * The highlight is re-applied on each move so the view stays marked while dragged.
     */
    @Override
    public void onTouchMove(View v) {
        v.setBackgroundResource(R.drawable.simple_grid_divider);
    }

    /**
     * The gallery uses request code 2 and the camera code 1; handleNewImage reads the camera photo
     * back through MediaHelper.getFileFromCamera.
     */
    @Override
    public void onPhotoSourceSelected(MediaHelper.SelectPhotoSourceDialogFragment.Source source) {
        if (source == MediaHelper.SelectPhotoSourceDialogFragment.Source.GALLERY) {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(i, "Select Picture"), 2);
        } else if (source == MediaHelper.SelectPhotoSourceDialogFragment.Source.CAMERA) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its full photo to MediaHelper's temp file instead of returning a
            // thumbnail.
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MediaHelper.getTempFile(getApplicationContext())));
            i.putExtra("android.intent.extras.CAMERA_FACING", 1);
            startActivityForResult(i, 1);
        }
    }

    /**
     * Toggles bold on the active text and refreshes the attribute icons; it does nothing when no
     * text view is selected.
     */
    @Override
    public void onBold() {
        if (activeView instanceof RichEditText) {
            RichEditText editText = (RichEditText) activeView;

            editText.applyBold();
            attributesView.setBoldViewResource(editText);
        }
    }

    @Override
    public void onItalic() {
        if (activeView instanceof RichEditText) {

            RichEditText editText = (RichEditText) activeView;
            editText.applyItalic();
            attributesView.setItalicViewResource(editText);
        }
    }

    @Override
    public void onUnderline() {
        if (activeView instanceof RichEditText) {

            RichEditText editText = (RichEditText) activeView;
            editText.applyUnderline();
            attributesView.setUnderlineViewResource(editText);
        }
    }

    /**
     * Alignment changes refresh all of the alignment icons together, so that only the chosen one
     * shows as active.
     */
    @Override
    public void onLeft() {
        if (activeView instanceof RichEditText) {
            RichEditText editText = (RichEditText) activeView;
            editText.setAlignLeft();
            attributesView.setAlignmentViewsResources(editText);
        }
    }

    @Override
    public void onCenter() {
        if (activeView instanceof RichEditText) {
            RichEditText editText = (RichEditText) activeView;

            editText.setAlignCenter();
            attributesView.setAlignmentViewsResources(editText);
        }
    }

    @Override
    public void onRight() {
        if (activeView instanceof RichEditText) {
            RichEditText editText = (RichEditText) activeView;

            editText.setAlignRight();
            attributesView.setAlignmentViewsResources(editText);
        }
    }

    /**
     * The font change and its event apply only when a text view is selected.
     */
    @Override
    public void onFontSelected(Typeface typeface, String name, String assetsName, int fontOrder) {
        if (activeView instanceof RichEditText) {
            RichEditText richEditText = (RichEditText) activeView;
            richEditText.setTypeface(typeface, assetsName);

            FlurrySendEventHelper.sendCardCreateFontClick(fontOrder);
        }
    }

    /**
     * Back asks whether to save: Yes runs the normal save flow, and No finishes the activity
     * without saving.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rte_save_card)
                .setMessage(getString(R.string.save_card_before_exit))
                .setPositiveButton(getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveCardOrAskAboutCardAccount();
                    }
                })
                .setNegativeButton(getString(R.string.alert_button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The EditText check covers RichEditText, so text, icons and lines each take the color in
     * their own way. The picker's active swatch, if any, is also repainted with the new color.
     */
    @Override
    public void onColorChanged(int newColor) {
        if (activeView instanceof EditText) {
            EditText rte = (EditText) activeView;
            rte.setTextColor(newColor);
        } else if (activeView instanceof RichImageView) {
            RichImageView riv = (RichImageView) activeView;
            riv.setIconColor(newColor);
        } else if (activeView instanceof LineImageView) {
            LineImageView liv = (LineImageView) activeView;
            liv.setLineColor(newColor);
        }

        if (pickerView.activeDefinedColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(newColor);
            pickerView.activeDefinedColor.setImageDrawable(colorDrawable);
        }
    }

    /**
     * Moves the highlight from the previous swatch to the clicked one.
     */
    private class OnDefinedColorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (activeDefinedColor != null) {
                activeDefinedColor.setBackgroundDrawable(null);
            }

            if (v instanceof ImageView) {
                activeDefinedColor = (ImageView) v;
                activeDefinedColor.setBackgroundColor(getResources().getColor(R.color.holo_blue_bright));
                ColorDrawable colorDrawable = (ColorDrawable) activeDefinedColor.getDrawable();
                colorDrawable.getColor();
            }
        }
    }

    /**
     * Lets the host check whether the menu is open and close it, for example before handling back.
     */
    public boolean menuOpened() {
        return floatingMenu.isOpened();
    }

    public void hideMenu() {
        if(floatingMenu.isOpened()) floatingMenu.close(true);
    }

    private class OnKeyboardVisibilityChange extends OnKeyboardVisibilityChangedListener {

        public OnKeyboardVisibilityChange(View rootView) {
            super(rootView);
        }

        /**
         * Dragging is blocked while the keyboard is visible, so typing in a field does not move
         * it.
         */
        @Override
        public void onKeyboardVisibilityChange(boolean isKeyboardVisible) {
            listener.setBlockDrag(isKeyboardVisible);
        }
    }

    /**
     * The icon shrinks to 0.2 scale in 50 ms, then grows back in 150 ms with an overshoot of
     * tension 2.
     */
    private void createCustomMenuIconAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // The icon is swapped when the grow starts, using the menu's opened state at that moment:
        // the save icon when open, the more icon otherwise.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.ic_wysiwyg_save : R.drawable.ic_more);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        floatingMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Display to adequate OnBoardingDialog according to {@link WysiwygFragment#paramEditMode} (or param <tt>editMode</tt> in
     * {@link WysiwygFragment#newInstance(CardTemplateWrapper, CardBackgroundWrapper, ContactWrapper, Long, boolean)} method)
     */
    private void displayOnBoardingDialog() {
        // The counter for the chosen dialog is incremented on every call, and the dialog shows
        // only when the count is exactly 1 afterwards.
        OnBoardingDialog dialog = paramEditMode
                ? OnBoardingDialog.FIRST_CARD_EDIT
                : OnBoardingDialog.FIRST_CARD_CREATE;

        PropertiesManager.incrementOnBoardCounter(getActivity(), dialog);

        if (PropertiesManager.getOnBoardCounter(getActivity(), dialog) == 1) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialog.getTitleResId())
                    .setMessage(dialog.getMessageResId())
                    .setPositiveButton(R.string.alert_button_ok, null)
                    .show();
        }
    }
}
