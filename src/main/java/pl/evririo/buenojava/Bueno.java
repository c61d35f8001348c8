/*
 * Creates one clickable ImageView per drawable id, adds them to a parent view group, and animates
 * them as a ViewPager scrolls. Builder collects the parent, context, optional Layout,
 * transformations, drawables and layout params, and build() creates and adds the views at once.
 * attachToViewPager then registers for scroll events and passes the views to each Transformation's
 * init. After that, every scroll offset goes to every transformation in the order they were added.
 * Taps report the tapped view's index through an optional ClickCallback.
 */
package pl.evririo.buenojava;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.evririo.buenojava.layout.Layout;
import pl.evririo.buenojava.transformation.Transformation;
import pl.evririo.buenojava.utils.DimenConverter;

public class Bueno implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private ViewGroup parentView;
    private Context context;
    private Layout layout;
    @DrawableRes
    private int[] objects;
    private List<Transformation> transformations;
    private List<ImageView> views;
    private RelativeLayout.LayoutParams layoutParams;
    private ClickCallback callback;

    private Bueno(Builder builder){
        this.context = builder.context;
        this.parentView = builder.parentView;
        this.layout = builder.layout;
        // Keeps the builder's list instance, so transformations added to that Builder after build
        // still run.
        this.transformations = builder.transformations;
        this.objects = builder.objects;
        this.views = new ArrayList<>();
        this.layoutParams = builder.layoutParams;
        // Requires objects to have been set on the Builder, since objects.length is read here.
        createViewsFromDrawable();
    }

    public void attachToViewPager(ViewPager pager){
        if (pager == null) {
            throw new NullPointerException("ViewPager cannot be null!");
        }
        pager.addOnPageChangeListener(this);
        // Registration comes first, so scroll events reach transformations only after init has
        // given them the views.
        init();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the left page index plus a fraction in [0,1). Halfway from page 2 to
        // page 3 gives position 2 and offset 0.5.
        transform(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void init() {
        for (Transformation t : transformations) {
            t.init(views);
        }
    }

    private void createViewsFromDrawable(){
        // Each view's id is set to its index, and onClick relies on that.
        for(int i = 0; i < objects.length; i++){
            views.add(new ImageView(context));
            views.get(i).setId(i);
            views.get(i).setImageDrawable(ContextCompat.getDrawable(context, objects[i]));
            views.get(i).setOnClickListener(this);
        }
        for (ImageView v : views) {
            // Every view shares one params object. With the Builder default they all sit in the
            // same centred 42dp square unless layout.set repositions them.
            parentView.addView(v, layoutParams);
        }
        if(layout!=null) {
            layout.set(views);
        }
    }

    /**
     * The views list and the pager listener are kept. With the list of transformations emptied,
     * later scrolls transform nothing.
     */
    public void clearSettings(){
        for(View v : views){
            parentView.removeView(v);
        }
        transformations = new ArrayList<>();
    }

    public void addClickCallback(ClickCallback callback){
        this.callback = callback;
    }

    public void removeClickCallback(){
        this.callback = null;
    }

    private void transform(int position, float positionOffset) {
        for (Transformation t : transformations) {
            t.transform(views, position, positionOffset);
        }
    }

    @Override
    public void onClick(View v) {
        if(callback!=null){
            // The id is the view's index into objects, as assigned when the views were created.
            callback.onObjectClicked(v.getId());
        }
    }

    public static class Builder{

        private ViewGroup parentView;
        private Context context;
        private Layout layout;
        @DrawableRes
        private int[] objects;
        private List<Transformation> transformations;
        private RelativeLayout.LayoutParams layoutParams;

        /**
         * Defaults are an empty transformation list and a 42dp square centred in a RelativeLayout
         * parent.
         */
        public Builder(ViewGroup parentView, Context context) {
            this.parentView = parentView;
            this.context = context;
            this.transformations = new ArrayList<>();
            int dp = DimenConverter.dpToPx(context, 42);
            this.layoutParams = new RelativeLayout.LayoutParams(dp, dp);
            this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        public Builder layout(Layout layout){
            this.layout = layout;
            return this;
        }

        /**
         * Insertion order is the order in which init and transform reach each transformation.
         */
        public Builder addTransformation(Transformation t){
            transformations.add(t);
            return this;
        }

        public Builder objects(@DrawableRes int[] objects){
            this.objects = objects;
            return this;
        }

        public Builder layoutParams(RelativeLayout.LayoutParams layoutParams){
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * Views are created and added to the parent here, before any ViewPager is attached.
         */
        public Bueno build(){
            return new Bueno(this);
        }
    }

    public interface ClickCallback{

        /**
         * The index of the clicked drawable in the array given to Builder.objects.
         */
        void onObjectClicked(int position);
    }

}
