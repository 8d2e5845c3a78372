/*
 * A compound button view that inflates a layout holding an icon image and a text area into itself,
 * then configures both from styled attributes. The text view is not fixed: setTextAppearanceType
 * swaps it for one inflated from a small, medium or large layout, so text, size and colour must be
 * applied after that swap, as init does. The icon and text setters hide their view with GONE when
 * given null or empty content, so it takes no space.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalteza.util.ViewUtil;

public class WindowButton extends FrameLayout {
	/**
	 * 内容領域に表示するボタンタイトルのサイズ
	 *
	 */
	public enum SizeType{
		/**
		 * These integers match the values read from the TextAppearanceType attribute, and medium
		 * (0) is the default when the attribute is absent.
		 */
		small(-1),
		medium(0),
		large(1),
		;
		
		private int mValue;
		private SizeType(int value){
			mValue = value;
		}
		
		int getValue(){
			return mValue;
		}
	}
	
    private ImageView mIconView;
    private TextView mContentView;

    public WindowButton(Context context) {
        super(context);
        init(null, 0);
    }

    public WindowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WindowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WindowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs, defStyleAttr);
	}

	private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
    	Context context = getContext();
        // Inflates with this view as parent, so the icon and content area become children of this
        // FrameLayout.
        View mainView = inflate(context, R.layout.evl_window_button_layout, this);
        mIconView = (ImageView)mainView.findViewById(R.id.Evl_WindowButtonIcon);
        mContentView = (TextView)mainView.findViewById(R.id.Evl_WindowButtonContent);

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WindowButton, defStyle, 0);

        if(typedArray.hasValue(R.styleable.WindowButton_windowButtonIcon)){
        	mIconView.setImageDrawable(typedArray.getDrawable(R.styleable.WindowButton_windowButtonIcon));
        }else{
        	mIconView.setVisibility(GONE);
        }
        
        // Runs before any text attribute is applied because it replaces mContentView with a
        // freshly inflated TextView, and anything set on the removed view would not carry over.
        setTextAppearanceType(typedArray.getInt(R.styleable.WindowButton_TextAppearanceType, SizeType.medium.getValue()));
        
        // Keeps the size from the chosen appearance layout unless the attribute gives one;
        // getTextSize is already in pixels, so COMPLEX_UNIT_PX passes it back unchanged.
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable.WindowButton_windowButtonTextSize, mContentView.getTextSize()));
        
        // Without a text attribute the text view is hidden entirely.
        if(typedArray.hasValue(R.styleable.WindowButton_windowButtonText)){
        	mContentView.setText(typedArray.getString(R.styleable.WindowButton_windowButtonText));
        	mContentView.setVisibility(VISIBLE);
        }else{
        	mContentView.setVisibility(GONE);
        }

        if(typedArray.hasValue(R.styleable.WindowButton_windowButtonTextSize)){
        	mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable.WindowButton_windowButtonTextSize, mContentView.getTextSize()));
        }
        
        if(typedArray.hasValue(R.styleable.WindowButton_windowButtonTextColor)){
        	mContentView.setTextColor(typedArray.getColor(R.styleable.WindowButton_windowButtonTextColor, getResources().getColor(R.color.Evl_WindowTextColor)));
        }
        
        if(typedArray.hasValue(R.styleable.WindowButton_windowButtonTextBackground)){
        	ViewUtil.setBackgroundDrawable(mContentView, typedArray.getDrawable(R.styleable.WindowButton_windowButtonTextBackground));
        }

        // Recycled only after every attribute has been read, since the array is not used after
        // this.
        typedArray.recycle();
    }

    /**
     * ボタンのアイコン画像を設定する
     * @param resId 画像のリソースID
     */
    public void setIconImageResource(int resId){
    	Drawable image = getContext().getResources().getDrawable(resId);
    	setIconImageDrawable(image);
    }

    /**
     * ボタンのアイコン画像を設定する
     * @param drawable drawable
     */
    public void setIconImageDrawable(Drawable drawable){
    	// A null drawable hides the icon with GONE; any other drawable makes it visible again.
    	int visibility = View.GONE;
    	if(drawable != null){
    		visibility = View.VISIBLE;
    	}
    	
    	mIconView.setImageDrawable(drawable);
    	mIconView.setVisibility(visibility);
    }
    
    /**
     * ボタンのアイコン画像を設定する
     * @param bitmap bitmap
     */
    public void setIconImageBitmap(Bitmap bitmap){
    	int visibility = View.GONE;
    	if(bitmap != null){
    		visibility = View.VISIBLE;
    	}
    	
    	mIconView.setImageBitmap(bitmap);
    	mIconView.setVisibility(visibility);
    }

    /**
     * ボタン内のテキストを設定する
     * @param content テキスト
     */
    public void setContent(String content){
    	// Null and empty strings both hide the text view; any other text shows it.
    	int visibility = ((content == null) || (content.length() == 0)) ? View.GONE : View.VISIBLE;
    	
    	mContentView.setText(content);
    	mContentView.setVisibility(visibility);
    }
    
    /**
     * ボタン内のテキストを設定する
     * @param resId　テキストのリソースID
     */
    public void setText(int resId){
    	String content = getContext().getString(resId);
    	
    	setContent(content); 
    }

    /**
     * ボタン内のテキストサイズを設定する
     * @param sizePixel テキストの大きさ　pixel単位で指定する
     */
    public void setTextSize(int sizePixel){
    	// Raw pixels, not scaled units, e.g. 32 stays 32 px on any screen density.
    	mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixel);
    }
    
    /**
     * ボタン内のテキストの色を設定する
     * @param textColor テキストの色
     */
    public void setTextColor(int textColor){
    	mContentView.setTextColor(textColor);
    }
    
    public void setTextAppearanceType(SizeType sizeType){
        // The text view is replaced, so text, size and colour set earlier must be set again
        // afterwards.
        setTextAppearanceType(sizeType.getValue());
    }
    
    private void setTextAppearanceType(int sizeTypeValue){
        ViewGroup contentViewArea = (ViewGroup)findViewById(R.id.Evl_WindowButtonContentArea);
        TextView newTextView = null;
        
        if(mContentView != null){
        	// The new view is added at the end of the content area.
        	contentViewArea.removeView(mContentView);
        }
        
        // Only -1 and 1 pick small and large; any other value, e.g. 5, falls to the medium layout.
        if(sizeTypeValue == SizeType.small.getValue()){
        	newTextView = (TextView)inflate(getContext(), R.layout.evl_window_button_content_small, null);
        }else if(sizeTypeValue == SizeType.large.getValue()){
        	newTextView = (TextView)inflate(getContext(), R.layout.evl_window_button_content_large, null);
        }else{
        	newTextView = (TextView)inflate(getContext(), R.layout.evl_window_button_content_medium, null);        	
        }
        
        mContentView = newTextView;
        contentViewArea.addView(mContentView);
    }
}
