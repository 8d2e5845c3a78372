/*
 * Builds a screen with a header strip, a content area that fills the remaining height and a bottom
 * row of equal-width tab buttons, and swaps the content area's single child when a tab is tapped.
 * onCreate calls setLayout to build the containers, then the subclass's layout to fill the tab
 * list and choose the starting index, then wraps each tab button in a touch listener.
 * setWindowFrame performs each swap, calling saveWindowFrameData for the tab being left and
 * restoreWindowFrameData for the tab being shown, so subclasses keep per-tab state in each entry's
 * userData.
 */
package jp.co.dalteza.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.dalteza.util.MediaUtil;

public abstract class TabWindowBaseActivity extends Activity {
	protected LinearLayout mBaseLayout;
	protected LinearLayout mHeaderLayout;
	protected LinearLayout mTabWindowFrameLayout;
	protected LinearLayout mWindowFrameLayout;
	protected LinearLayout mTabButtonLayout;
	private ArrayList<TabWindowData> mTabWindowList;
	/**
	 * View that got ACTION_DOWN while not already pressed; an ACTION_UP switches tabs only when it
	 * lands on this same view, so tapping the tab already shown changes nothing.
	 */
	private View mLastPressedView;
	
	@Override
	protected void onCreate(Bundle icicle){		
		super.onCreate(icicle);
		
		setLayout();
		
		// A setLayout override that leaves mBaseLayout null gets no tabs and no content view.
		if(mBaseLayout != null){
			mTabWindowList = new ArrayList<TabWindowData>();
			
			final int startPos = layout(mTabWindowList);
			// Splits the display width evenly, e.g. 1080 px over 3 tabs gives 360 px per button.
			final int tabChangerWidth = (int)(mTabWindowList.size() > 0 ? MediaUtil.getDisplayWidth(this) / mTabWindowList.size() : LinearLayout.LayoutParams.WRAP_CONTENT);
			
			for(int iCount = 0; iCount < mTabWindowList.size(); iCount++){
				final TabWindowData tabWindowData = mTabWindowList.get(iCount);
				
				if(tabWindowData != null){
					tabWindowData.prvBtnTouchListener = new View.OnTouchListener(){
						@Override
						public boolean onTouch(View tabChangeView, MotionEvent event) {
							boolean ret = false;
							
							if(event.getAction() == MotionEvent.ACTION_DOWN){
								if(!tabChangeView.isPressed()){
									mLastPressedView = tabChangeView;
								}
							}else if(event.getAction() == MotionEvent.ACTION_UP){
								// Each ACTION_UP is consumed unless the matched tab's own
								// btnTouchListener returns false; other actions return false.
								ret = true;
								
								if(mLastPressedView == tabChangeView){
									mLastPressedView = null;
									tabChangeView.setPressed(true);
									// Walks every tab so the tapped one runs its optional listener
									// and becomes the shown frame, while any other pressed button
									// is released.
									for(int iCount = 0; iCount < mTabWindowList.size(); iCount++){
										TabWindowData tabWindowData = mTabWindowList.get(iCount);
										if(tabWindowData != null){
											if(tabWindowData.switchView == tabChangeView){
												if(tabWindowData.btnTouchListener != null){
													ret = tabWindowData.btnTouchListener.onTouch(tabChangeView, event);
												}
												
												setWindowFrame(tabWindowData);
											}else{
												if(tabWindowData.switchView.isPressed()){
													tabWindowData.switchView.setPressed(false);
												}
											}
										}
									}
								}
							}
							
							return ret;
						}
					};
					
					tabWindowData.switchView.setOnTouchListener(tabWindowData.prvBtnTouchListener);
					tabWindowData.switchView.setLayoutParams(new LinearLayout.LayoutParams(tabChangerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					mTabButtonLayout.addView(tabWindowData.switchView);
				}
				
				// An index outside the list leaves the content area empty until a tab is tapped.
				if(startPos == iCount){
					setWindowFrame(tabWindowData);
				}
			}
			
			setContentView(mBaseLayout);
		}
	}
	
	protected void setLayout(){	
		mBaseLayout = new LinearLayout(this);
		mHeaderLayout = new LinearLayout(this);
		mTabWindowFrameLayout = new LinearLayout(this);
		mWindowFrameLayout = new LinearLayout(this);
		mTabButtonLayout = new LinearLayout(this);
		
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mTabWindowFrameLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams headerLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams tabWindowFrameLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams tabButtonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		headerLayoutParam.weight = 0;
		// Weight 1 on the content frame alone gives it all the height that the header and tab bar
		// leave, which keeps the buttons at the bottom.
		tabWindowFrameLayoutParam.weight = 1;
		tabButtonLayoutParam.weight = 0;
		
		mBaseLayout.addView(mHeaderLayout, headerLayoutParam);
		mBaseLayout.addView(mTabWindowFrameLayout, tabWindowFrameLayoutParam);
		mBaseLayout.addView(mTabButtonLayout, tabButtonLayoutParam);
		
		mTabWindowFrameLayout.addView(mWindowFrameLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	private void setWindowFrame(TabWindowData tabWindowData){
		// Nothing is shown yet, so there is no state to save and the frame is only added and
		// restored.
		if(mWindowFrameLayout.getChildCount() == 0){
			tabWindowData.switchView.setPressed(true);
			mWindowFrameLayout.addView(tabWindowData.windowFrame);
			tabWindowData.windowFrame.invalidate();
			restoreWindowFrameData(tabWindowData.windowFrame, tabWindowData.userData);
		}else{
			if(mWindowFrameLayout != null){
				// The save call gets whatever view under mBaseLayout carries the tag
				// "WindowFrame", or null if none does.
				View oldWindowFrame = mBaseLayout.findViewWithTag("WindowFrame");
				
				for(int iCount = 0; iCount < mTabWindowList.size(); iCount++){
					TabWindowData tempTabWindowData = mTabWindowList.get(iCount);
					if(tempTabWindowData != null && tempTabWindowData.switchView != null){
						// The tab whose frame is shown is the one being left, and its userData
						// receives the saved state.
						if(tempTabWindowData.windowFrame == mWindowFrameLayout.getChildAt(0)){
							tempTabWindowData.switchView.setPressed(false);
					
							tabWindowData.switchView.setPressed(true);
							
							saveWindowFrameData(oldWindowFrame, tempTabWindowData.userData);				
							mWindowFrameLayout.removeAllViews();
							mWindowFrameLayout.addView(tabWindowData.windowFrame);
							tabWindowData.windowFrame.invalidate();
							restoreWindowFrameData(tabWindowData.windowFrame, tabWindowData.userData);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * One tab: switchView sits in the tab bar, windowFrame is its content, userData goes to save
	 * and restore, btnTouchListener runs on selection, and prvBtnTouchListener is the installed
	 * wrapper.
	 */
	protected static class TabWindowData{
		public View switchView;
		public View.OnTouchListener btnTouchListener;
		public View windowFrame;
		public Object userData;
		private View.OnTouchListener prvBtnTouchListener;
	}
	
	/**
	 * Called once from onCreate; fills the list in bar order and returns the index of the tab
	 * shown first.
	 */
	protected abstract int layout(ArrayList<TabWindowData> vArrayList);
	/**
	 * Receives the leaving tab's userData just before its frame is removed.
	 */
	protected abstract void saveWindowFrameData(View oldWindowFrame, Object userData);
	/**
	 * Called after the frame is attached, including on first display.
	 */
	protected abstract void restoreWindowFrameData(View windowFrame, Object userData);
}
