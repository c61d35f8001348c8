/*
 * Panel of formatting controls for a rich-text editor: bold, italic, underline and three alignment
 * buttons, plus a list of selectable fonts. Every button tap is routed by view id in onClick to
 * one AttributesListener, and each font row by position to onFontSelected with that font's
 * typeface and names. The set...Resource methods work in the other direction: they read a
 * RichEditText's current state and swap each button's icon between the theme's selected and normal
 * drawables. With no listener set, taps are dropped.
 */
package mobi.valdalia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.widget.BaseAdapter;
import com.evririo.internal.wysiwyg.RichEditText;

import java.io.Serializable;
import java.util.List;

import mobi.valdalia.R;

public class FontAttributesView extends LinearLayout implements View.OnClickListener {
	private ImageButton bold;
	private ImageButton italic;
	private ImageButton underline;
	private ImageButton left;
	private ImageButton center;
	private ImageButton right;
	/**
	 * May be null. Both click paths check it before every callback.
	 */
	private AttributesListener listener;

	/**
	 * The context drives inflation, while the activity is only handed to the font adapter. The
	 * same fonts list backs both the adapter and the row click handler.
	 */
	public FontAttributesView(Context context, final Activity activity, List<CustomFont> fonts) {
		super(context);
		init(activity, fonts);
	}

	private void init(final Activity activity, final List<CustomFont> fonts) {
		// Passing this as root attaches the layout's children directly to this view, so the
		// findViewById calls below search them.
		inflate(getContext(), R.layout.layout_wysiwyg_font_dialog,this);
		bold = (ImageButton) findViewById(R.id.rte_bold);
		bold.setOnClickListener(this);
		italic = (ImageButton) findViewById(R.id.rte_italic);
		italic.setOnClickListener(this);
		underline = (ImageButton) findViewById(R.id.rte_underline);
		underline.setOnClickListener(this);
		left = (ImageButton) findViewById(R.id.rte_left);
		left.setOnClickListener(this);
		center = (ImageButton) findViewById(R.id.rte_center);
		center.setOnClickListener(this);
		underline = (ImageButton) findViewById(R.id.rte_underline);
		underline.setOnClickListener(this);
		right = (ImageButton) findViewById(R.id.rte_right);
		right.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		FontSelectorAdapter adapter = new FontSelectorAdapter(activity, fonts);
		// When the inflated layout has no list with this id, no fonts are shown and onFontSelected
		// never fires.
		if(listView!=null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position indexes the same list the adapter renders, so row 3 reports
					// fonts.get(3) and pos 3.
					CustomFont font = fonts.get(position);
					if (listener != null) {
						listener.onFontSelected(font.typeface, font.name, font.assetsName, position);
					}
				}
			});

			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {

		// A null listener ends handling here, before the id switch, so even the default branch's
		// log is skipped.
		if (listener != null) {
			switch (v.getId()) {
				case R.id.rte_bold:
					listener.onBold();
					break;
				case R.id.rte_italic:
					listener.onItalic();
					break;
				case R.id.rte_underline:
					listener.onUnderline();
					break;
				case R.id.rte_left:
					listener.onLeft();
					break;
				case R.id.rte_center:
					listener.onCenter();
					break;
				case R.id.rte_right:
					listener.onRight();
					break;
				default:
					// Any view registered with this handler whose id is none of the six buttons
					// only logs a debug message.
					Logger.d("What a terrible failure!");
			}
		}
	}

	/**
	 * Receives each tap from the panel. The alignment and style callbacks carry no state, so the
	 * receiver must track or query the editor itself.
	 */
	public interface AttributesListener {

		void onBold();
		void onItalic();
		void onUnderline();
		void onLeft();
		void onCenter();
		void onRight();
		void onFontSelected(Typeface font, String fontName, String fontAssetsName, int pos);
	}

	public void setAttributesListener(AttributesListener listener) {
		this.listener = listener;
	}
	
	public void removeAttributesListener() {
		this.listener = null;
	}

	public void setAlignmentViewsResources(RichEditText richEditText) {

		// One-element attribute array reused for all three lookups; index 0 of each TypedArray
		// reads that single attribute.
		int[] resources = new int[1];

		resources[0] = richEditText.isAlignedCenter() ? R.attr.bcb_wysiwyg_center_selected
				: R.attr.bcb_wysiwyg_center_normal;
		TypedArray centerArray = getContext().obtainStyledAttributes(resources);

		// A theme that does not define the attribute yields 0, and setImageResource(0) then leaves
		// the button with no image.
		int centerResourceId = centerArray.getResourceId(0, 0);
		// Recycled right after reading, since a TypedArray must not be used once returned.
		centerArray.recycle();
		center.setImageResource(centerResourceId);

		// Each alignment is checked separately, so every button's icon follows its own query on
		// the editor.
		resources[0] = richEditText.isAlignedRight() ? R.attr.bcb_wysiwyg_right_selected
				: R.attr.bcb_wysiwyg_right_normal;
		TypedArray rightArray = getContext().obtainStyledAttributes(resources);
		int rightResourceId = rightArray.getResourceId(0, 0);
		rightArray.recycle();
		right.setImageResource(rightResourceId);

		resources[0] = richEditText.isAlignedLeft() ? R.attr.bcb_wysiwyg_left_selected
				: R.attr.bcb_wysiwyg_left_normal;
		TypedArray leftArray = getContext().obtainStyledAttributes(resources);
		int leftResourceId = leftArray.getResourceId(0, 0);
		leftArray.recycle();
		left.setImageResource(leftResourceId);
	}

	/**
	 * Same resolve-and-recycle pattern as the alignment buttons, applied to the underline button
	 * alone.
	 */
	public void setUnderlineViewResource(RichEditText richEditText) {

		int[] resources = new int[1];
		resources[0] = richEditText.isUnderline() ? R.attr.bcb_wysiwyg_underline_selected
				: R.attr.bcb_wysiwyg_underline_normal;
		TypedArray underlineArray = getContext().obtainStyledAttributes(resources);
		int underlineResourceId = underlineArray.getResourceId(0, 0);
		underlineArray.recycle();
		underline.setImageResource(underlineResourceId);
	}

	/**
	 * Picks the selected or normal italic icon from the editor's current italic state.
	 */
	public void setItalicViewResource(RichEditText richEditText) {

		int[] resources = new int[1];
		resources[0] = richEditText.isItalic() ? R.attr.bcb_wysiwyg_italic_selected
				: R.attr.bcb_wysiwyg_italic_normal;
		TypedArray italicArray = getContext().obtainStyledAttributes(resources);
		int italicResourceId = italicArray.getResourceId(0, 0);
		italicArray.recycle();
		italic.setImageResource(italicResourceId);
	}

	/**
	 * Picks the selected or normal bold icon from the editor's current bold state.
	 */
	public void setBoldViewResource(RichEditText richEditText) {

		int[] resources = new int[1];
		resources[0] = richEditText.isBold() ? R.attr.bcb_wysiwyg_bold_selected
				: R.attr.bcb_wysiwyg_bold_normal;
		TypedArray boldArray = getContext().obtainStyledAttributes(resources);
		int boldResourceId = boldArray.getResourceId(0, 0);
		boldArray.recycle();
		bold.setImageResource(boldResourceId);
	}

	/**
	 * Renders each font as one text row whose own typeface previews how that font looks.
	 */
	private static class FontSelectorAdapter extends BaseAdapter<CustomFont> {

		public FontSelectorAdapter(Activity activity, List<CustomFont> objects) {
			super(activity, objects);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
			// Rows are recycled, and a new one is inflated only when none is offered for reuse.
			// The cast below requires the row layout's root to be a TextView.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_universal_text, null);
			}
			TextView fontName = (TextView) convertView;
			CustomFont item = items.get(position);
			fontName.setTypeface(item.typeface);
			// The sample letters follow the name, giving for example "Serif AaBbCcDd" drawn in
			// that font.
			fontName.setText(item.name + " AaBbCcDd");
			return convertView;
		}

	}

	/**
	 * Immutable holder whose private fields are read directly by the enclosing class when rows are
	 * drawn and fonts are reported.
	 */
	public static class CustomFont implements Serializable {

		private static final long serialVersionUID = 4761533155303418696L;

		private final Typeface typeface;
		private final String name;
		private final String assetsName;

		public CustomFont(Typeface typeface, String name, String assetsName) {
			super();
			this.typeface = typeface;
			this.name = name;
			this.assetsName = assetsName;
		}
	}
}
