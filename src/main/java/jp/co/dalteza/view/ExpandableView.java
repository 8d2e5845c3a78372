/*
 * Builds a vertical container with a checkbox above a collapsible panel. Checking the box expands
 * the panel, and unchecking it collapses the panel. Each constructor first creates or inflates the
 * panel. baseLayout then creates the checkbox, applies the XML settings, adds both children and
 * collapses the panel, so the panel must exist before baseLayout runs. Collapsing shrinks each
 * panel child to 0x0 and hides the panel, while expanding gives each child wrap-content parameters
 * and shows it.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import jp.co.dalteza.util.ViewUtil;

public class ExpandableView extends LinearLayout {
    protected static final String mNamespace = null;
    protected static final String mAttrName = "expandedlayout_id";
    protected static final String mCheckDrawableAttrName = "checkbox_drawable";
    protected static final String mUnCheckDrawableAttrName = "uncheckbox_drawable";
    protected static final String mCheckboxPositionAttrName = "checkbox_position";
    protected static final String[] mCheckboxPosition = {"top", "bottom", "left", "right"};
    /**
     * Static, so it is computed once from the platform's unchecked checkbox image and shared by
     * every instance. setCompoundDrawables needs a drawable with its bounds already set.
     */
    protected static Rect mCheckboxBoundRect = null;
    protected Context mOwnerContext = null;
    protected CheckBox mExpandCheckBox = null;
    /**
     * The platform checkbox images are the defaults, replaced per instance when the matching XML
     * attributes are present.
     */
    protected int mUncheckResId = android.R.drawable.checkbox_off_background;
    protected int mCheckResId = android.R.drawable.checkbox_on_background;
    protected LinearLayout mHeaderLayout, mExpandedLayout;

    public ExpandableView(Context context) {
        super(context);
        mOwnerContext = context;

        // Code-only construction gets an empty panel, and content is added through the protected
        // field.
        expandedLayout();
        baseLayout(null);
    }

    public ExpandableView(Context context, AttributeSet attrs){
        super(context, attrs);
        mOwnerContext = context;

        // Without a positive layout resource in this attribute, nothing is inflated and baseLayout
        // is not called, so the view stays empty.
        int expandedLayoutId = ViewUtil.getAttributeResourceValue(attrs, mNamespace, mAttrName, 0);
        if (expandedLayoutId > 0) {
            // Inflated with no parent, so the XML layout parameters of its root are not applied.
            // The root must be a LinearLayout or the cast fails.
            mExpandedLayout = (LinearLayout) ((LayoutInflater) mOwnerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(expandedLayoutId, null);
            baseLayout(attrs);
        }
    }

    @TargetApi(11)
    public ExpandableView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mOwnerContext = context;

        int expandedLayoutId = ViewUtil.getAttributeResourceValue(attrs, mNamespace, mAttrName, 0);
        if (expandedLayoutId > 0) {
            mExpandedLayout = (LinearLayout) ((LayoutInflater) mOwnerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(expandedLayoutId, null);
            baseLayout(attrs);
        }
    }

    @TargetApi(21)
    public ExpandableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        mOwnerContext = context;

        int expandedLayoutId = ViewUtil.getAttributeResourceValue(attrs, mNamespace, mAttrName, 0);
        if (expandedLayoutId > 0) {
            mExpandedLayout = (LinearLayout) ((LayoutInflater) mOwnerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(expandedLayoutId, null);
            baseLayout(attrs);
        }
    }

    protected void baseLayout(AttributeSet attrs) {
        setOrientation(VERTICAL);

        mExpandCheckBox = new CheckBox(mOwnerContext);
        mExpandCheckBox.setChecked(false);
        // The listener is attached after setChecked(false), so that call fires nothing. The
        // starting collapsed state comes from the unExpandLayout call at the end of this method.
        mExpandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    expandLayout();
                    mExpandedLayout.invalidate();
                } else {
                    unExpandLayout();
                    mExpandedLayout.invalidate();
                }
            }
        });

        if (attrs != null) {
            // The element's android:text and android:id resources are copied to the checkbox, so
            // the checkbox carries the same id as this container.
            int resId = ViewUtil.getAttributeResourceValue(attrs, "android", "text", 0);
            if (resId > 0) {
                mExpandCheckBox.setText(resId);
            }

            resId = ViewUtil.getAttributeResourceValue(attrs, "android", "id", 0);
            if (resId > 0) {
                mExpandCheckBox.setId(resId);
            }

            // Passing the current field as the default keeps the platform image when the attribute
            // is absent.
            mUncheckResId = ViewUtil.getAttributeResourceValue(attrs, mNamespace, mUnCheckDrawableAttrName, mUncheckResId);
            mCheckResId = ViewUtil.getAttributeResourceValue(attrs, mNamespace, mCheckDrawableAttrName, mCheckResId);

            // The custom images are used only when a position is given; otherwise the checkbox
            // keeps its normal button.
            String checkboxPos = ViewUtil.getAttributeStringValue(attrs, mNamespace, mCheckboxPositionAttrName);
            if (checkboxPos != null) {
                // This list holds both images. The checked entry must come first because a
                // StateListDrawable picks the first state that matches, and the empty state array
                // matches anything. Reversing the two entries would always show the unchecked
                // image.
                StateListDrawable uncheckDrawable = new StateListDrawable();
                uncheckDrawable.addState(new int[] {android.R.attr.state_checked}, getResources().getDrawable(mCheckResId));
                uncheckDrawable.addState(new int[0], getResources().getDrawable(mUncheckResId));

                if(mCheckboxBoundRect == null) {
                    Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.checkbox_off_background);
                    if (tempBitmap != null) {
                        mCheckboxBoundRect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
                    }
                }
                uncheckDrawable.setBounds(mCheckboxBoundRect);

                // Matching ignores case, so "Top" works. Any other value leaves the checkbox
                // without a compound drawable.
                if (checkboxPos.equalsIgnoreCase("top")) {
                    mExpandCheckBox.setCompoundDrawables(null, uncheckDrawable, null, null);
                }else if(checkboxPos.equalsIgnoreCase("bottom")){
                    mExpandCheckBox.setCompoundDrawables(null, null, null, uncheckDrawable);
                }else if(checkboxPos.equalsIgnoreCase("left")){
                    mExpandCheckBox.setCompoundDrawables(uncheckDrawable, null, null, null);
                }else if(checkboxPos.equalsIgnoreCase("right")){
                    mExpandCheckBox.setCompoundDrawables(null, null, uncheckDrawable, null);
                }
            }
        }

        // Adding the checkbox first puts it on top, with the panel below.
        addView(mExpandCheckBox);
        addView(mExpandedLayout);
        unExpandLayout();
    }

    protected void expandedLayout() {
        mExpandedLayout = new LinearLayout(mOwnerContext);
    }

    /**
     * Children get fresh wrap-content parameters, so margins or weights from the inflated XML,
     * already replaced by the collapse at construction, are not restored.
     */
    protected void expandLayout() {
        int iChildCount = mExpandedLayout.getChildCount();
        for (int i = 0; i < iChildCount; i++) {
            View tempView = mExpandedLayout.getChildAt(i);
            tempView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        mExpandedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE alone would still reserve the panel's space, so the children are also set to 0x0
     * to shrink the wrapped panel.
     */
    protected void unExpandLayout() {
        int iChildCount = mExpandedLayout.getChildCount();
        for (int i = 0; i < iChildCount; i++) {
            View tempView = mExpandedLayout.getChildAt(i);
            tempView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
        mExpandedLayout.setVisibility(View.INVISIBLE);
    }
}
