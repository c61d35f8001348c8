/*
 * Modal screen that hosts MyAccountListFragment in the frame layout, titled with the my-account
 * string. The fragment is added only on first creation, since the fragment manager restores it
 * after recreation. Activity results go first to the fragment's purchase handler and reach super
 * only when it declines them or no fragment is held.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.valdalia.ModalActivity;
import mobi.valdalia.R;

public class MyAccountActivity extends ModalActivity {

    private MyAccountListFragment fragment;

    public static Intent prepareIntent(final Context context) {
        return new Intent(context, MyAccountActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            displayFragment();
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.frame;
    }

    @Override
    protected int getToolbarTitle() {
        return R.string.bcb_cloud_my_account;
    }

    @Override
    protected void displayFragment() {
        fragment = MyAccountListFragment.newInstance();
        replaceFragment(R.id.frame, fragment);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After recreation this field stays null because displayFragment is not called, so results
        // then go straight to super.
        if (fragment == null || !fragment.handlePurchaseActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
