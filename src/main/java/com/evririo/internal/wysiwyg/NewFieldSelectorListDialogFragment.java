/*
 * Builds and shows a dialog listing the field types that can be added to the editor, leaving out
 * those named in a skip list given at creation. newInstance stores that list in the fragment
 * arguments. onCreateDialog turns it into list items through prepareItemList and hands them to a
 * WysiwygFieldsAdapter, with this fragment as its FieldCallback. A pick arrives in
 * onFieldSelected, which passes the type and label to the NewFieldSelectorCallback found in
 * onAttach and then dismisses the dialog. The fragment lifecycle runs onAttach before
 * onCreateDialog, so the callback is set before any item can be picked.
 */
package com.evririo.internal.wysiwyg;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.internal.wysiwyg.expandablerecyclerview.FieldCallback;
import com.evririo.internal.wysiwyg.expandablerecyclerview.WysiwygFieldsAdapter;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.Field;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldExpandable;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;

public class NewFieldSelectorListDialogFragment extends BaseDialogFragment implements FieldCallback {

    /**
     * Arguments key under which newInstance stores the skip list and prepareItemList reads it
     * back.
     */
    private static final String FIELDS_TO_SKIP = "fieldsToSkip";

    /**
     * Receiver of picks, set in onAttach from the host activity or, failing that, from the parent
     * fragment.
     */
    private NewFieldSelectorCallback callback;

    /**
     * The list is stored as a Serializable, so it comes back when the fragment is recreated from
     * its arguments. It must not be null, because prepareItemList calls contains on it for each
     * optional field.
     */
    public static NewFieldSelectorListDialogFragment newInstance(ArrayList<WysiwygFieldType> fieldsToSkip) {
        Bundle args = new Bundle();

        args.putSerializable(FIELDS_TO_SKIP, fieldsToSkip);

        NewFieldSelectorListDialogFragment f = new NewFieldSelectorListDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_field);

        // The adapter gets this fragment as its callback, so a tapped item comes back through
        // onFieldSelected.
        WysiwygFieldsAdapter adapter = new WysiwygFieldsAdapter(prepareItemList(), getActivity(), this);

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_redesign_list_dialog, null);

        builder.setView(view);
        // The only button closes the dialog without a pick, so the callback is not called.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.dismissFragmentDialog(NewFieldSelectorListDialogFragment.this);
            }
        });

        // The list is looked up through the dialog only after show(), and is then given its layout
        // manager and adapter.
        AlertDialog dialog = builder.show();

        RecyclerView fieldList = (RecyclerView) dialog.findViewById(R.id.fieldList);
        fieldList.setLayoutManager(new LinearLayoutManager ( getActivity ()));
        fieldList.setAdapter(adapter);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself on item updates.
        fieldList.setHasFixedSize(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is checked first, so a parent fragment is used only when the activity does
        // not implement the callback. If neither does, attaching fails at once with an
        // IllegalStateException naming the activity class.
        if (activity instanceof NewFieldSelectorCallback) {
            callback = (NewFieldSelectorCallback) activity;
        } else if (getParentFragment() instanceof NewFieldSelectorCallback) {
            callback = (NewFieldSelectorCallback) getParentFragment();
        } else {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " must implement " +
                    NewFieldSelectorCallback.class.getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the teardown of the view,
        // for example on a configuration change, from being delivered as a dismissal of the
        // dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onFieldSelected(FieldItem item) {
        // Passes the item's type and its displayed name, then closes the dialog.
        callback.onFieldSelected(item.getType(), item.getName());

        ActivityHelper.dismissFragmentDialog(this);
    }

    /**
     * Builds the items in display order: company fields, user fields, then six general fields that
     * are offered whatever the skip list says, then the map and NIP fields. Social network fields
     * are collected separately and, if any remain after skipping, are grouped into one expandable
     * entry.
     */
    private List<FieldItem> prepareItemList() {
        // The cast is unchecked; the stored value is the ArrayList of WysiwygFieldType that
        // newInstance put there.
        List<WysiwygFieldType> fieldsToSkip = (ArrayList<WysiwygFieldType>) getArguments().getSerializable(FIELDS_TO_SKIP);

        List<FieldItem> fields = new ArrayList<>();
        List<FieldItem> socialFields = new ArrayList<>();

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_NAME))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_NAME, getString(R.string.company_name_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_ADDRESS))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_ADDRESS, getString(R.string.company_address_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_POSTCODE))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_POSTCODE, getString(R.string.company_postcode_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_CITY))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_CITY, getString(R.string.company_city_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_COMPANY_LOGO))
            fields.add(new Field(WysiwygFieldType.IMAGE_COMPANY_LOGO, getString(R.string.company_logo)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_WEBSITE))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_WEBSITE, getString(R.string.company_website_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_PHONE_LANDLINE))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_PHONE_LANDLINE, getString(R.string.company_phone_landline_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_PHONE_MOBILE))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_PHONE_MOBILE, getString(R.string.company_phone_mobile_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_EMAIL))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_EMAIL, getString(R.string.company_email_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_USER_NAME_AND_SURNAME))
            fields.add(new Field(WysiwygFieldType.TEXT_USER_NAME_AND_SURNAME, getString(R.string.name_and_surname)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_USER_CORPORATE_TITLE))
            fields.add(new Field(WysiwygFieldType.TEXT_USER_CORPORATE_TITLE, getString(R.string.user_corporate_title_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_USER_IMAGE))
            fields.add(new Field(WysiwygFieldType.IMAGE_USER_IMAGE, getString(R.string.user_photo)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_USER_PHONE_LANDLINE))
            fields.add(new Field(WysiwygFieldType.TEXT_USER_PHONE_LANDLINE, getString(R.string.user_phone_landline_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_USER_PHONE_MOBILE))
            fields.add(new Field(WysiwygFieldType.TEXT_USER_PHONE_MOBILE, getString(R.string.user_phone_mobile_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_USER_EMAIL))
            fields.add(new Field(WysiwygFieldType.TEXT_USER_EMAIL, getString(R.string.user_email_label)));

        // These six entries are added unconditionally, so fields holds at least six items by the
        // time the social group is inserted.
        fields.add(new Field(WysiwygFieldType.IMAGE, getString(R.string.image)));
        fields.add(new Field(WysiwygFieldType.TEXT, getString(R.string.text)));
        fields.add(new Field(WysiwygFieldType.TEXT_WEBSITE, getString(R.string.link)));
        fields.add(new Field(WysiwygFieldType.TEXT_PHONE, getString(R.string.phone)));
        fields.add(new Field(WysiwygFieldType.LINE_HORIZONTAL, getString(R.string.line_horizontal)));
        fields.add(new Field(WysiwygFieldType.LINE_VERTICAL, getString(R.string.line_vertical)));


        if(!fieldsToSkip.contains(WysiwygFieldType.IMAGE_PLACE_ON_MAP))
            fields.add(new Field(WysiwygFieldType.IMAGE_PLACE_ON_MAP, getString(R.string.place_on_map)));


        if (!fieldsToSkip.contains(WysiwygFieldType.TEXT_COMPANY_NIP))
            fields.add(new Field(WysiwygFieldType.TEXT_COMPANY_NIP, getString(R.string.company_nip_label)));

        // Social fields go into their own list rather than fields, so that they become the
        // children of the expandable entry below.
        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_FACEBOOK))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_FACEBOOK, getString(R.string.facebook_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_TWITTER))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_TWITTER, getString(R.string.twitter_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_YOUTUBE))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_YOUTUBE, getString(R.string.youtube_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_GOOGLE_PLUS))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_GOOGLE_PLUS, getString(R.string.google_plus_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_LINKED_IN))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_LINKED_IN, getString(R.string.linkedin_label)));

        if (!fieldsToSkip.contains(WysiwygFieldType.IMAGE_SKYPE))
            socialFields.add(new Field(WysiwygFieldType.IMAGE_SKYPE, getString(R.string.skype_label)));

        // Index 2 places the group after whichever two items come first, not after fixed types.
        // With nothing skipped it sits between company address and company postcode. With company
        // name skipped it follows address and postcode. The index is always valid because the list
        // already holds at least six items.
        if (!socialFields.isEmpty())
            fields.add(2, new FieldExpandable(getString(R.string.social_media), socialFields));

        return fields;
    }

    /**
     * Implemented by the host activity or parent fragment to receive the picked type and the label
     * shown for it.
     */
    public interface NewFieldSelectorCallback {

        void onFieldSelected(WysiwygFieldType type, String label);
    }
}
