/*
 * Base class for screens shown as a modal. On create it plays a slide-up entrance, sets the shared
 * modal layout and binds its views. It then sets the toolbar title when a subclass supplies a
 * nonzero string id, and inflates the subclass's content layout into a view stub. Finishing plays
 * a slide-down exit. The close button finishes through modalCloseAction, which subclasses can
 * override.
 */
package mobi.valdalia;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.BaseFragmentActivity;

public abstract class ModalActivity extends BaseFragmentActivity {
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.close)
    ImageButton close;
    @BindView(R.id.frame)
    ViewStubCompat content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called during creation so the slide-up replaces the default entrance animation.
        overrideEnterTransition();
        setContentView(R.layout.activity_modal);
        ButterKnife.bind(this);

        // A zero id means no title, so the title view keeps whatever text the layout gives it.
        if (getToolbarTitle() != 0) {
            String toolbarTitle = getString(getToolbarTitle());
            title.setText(toolbarTitle);
        }
        // The stub needs its layout set before inflate. Inflating replaces the stub in the view
        // tree, so this can run only once per creation.
        content.setLayoutResource(getContentViewLayoutId());
        content.inflate();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide-down replaces the default exit animation.
        overrideFinishTransition();
    }

    protected void overrideEnterTransition() {
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    protected void overrideFinishTransition() {
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @StringRes
    protected abstract int getToolbarTitle();

    @LayoutRes
    protected abstract int getContentViewLayoutId();

    @OnClick(R.id.close)
    public void onClick() {
        modalCloseAction();
    }

    protected void modalCloseAction() {
        finish();
    }
}
