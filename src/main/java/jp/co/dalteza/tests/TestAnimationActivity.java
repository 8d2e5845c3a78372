/*
 * Shows a GL drawing view with a 3D droid part and lets the user pick an animation name from a
 * spinner and press a start button. onCreate starts the renderer on a new view, inflates the
 * layout, puts the view into the FrameForGL container, registers the droid as a draw part and
 * positions it, then wires the spinner adapter and the button. The static name array is shared by
 * the adapter, which lists it, and by startAnimation, which looks up the selected name in it.
 */
package jp.co.dalteza.tests;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.droid3D.Droid3DCG;
import jp.co.dalteza.glsurfaceview.GLContext;
import jp.co.dalteza.glsurfaceview.GLDrawView;
import jp.co.dalteza.util.LogUtil;

public class TestAnimationActivity extends Activity implements View.OnClickListener{
	private GLDrawView mView;
	private Spinner mAnimationTypesSpinner;
	private Droid3DCG mDroid3D;
	/**
	 * The order here is also the spinner position order, because the adapter indexes this array
	 * directly by position.
	 */
	private static final String AnimationTypeStrs[] = {
		"walk to random",
		"forward sumersault",
		"backward sumersault",
		"cartwheel",
		"spin",
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.logoutput(4);
		
		mView = new GLDrawView(getApplicationContext());
		// The GL context is bound to this view and handed to startRenderer before the view is
		// attached to the layout frame.
		GLContext glContext = new GLContext(mView, getApplicationContext(), 1);
	    mView.startRenderer(glContext, getApplicationContext());
	    setContentView(R.layout.test_animation);
	    
	    FrameLayout frameForGL = (FrameLayout)findViewById(R.id.FrameForGL);
	    // The GL view is built in code rather than declared in the layout, so it is added here to
	    // fill the whole frame.
	    frameForGL.addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    mDroid3D = new Droid3DCG(mView);
	    // Registering the droid as a draw part makes the renderer draw it; the move below then
	    // positions it in that view.
	    mView.addDrawParts(mDroid3D);
	    // The first two arguments are half of the droid's reported width and height, truncated to
	    // int; for example, 201 by 300 gives 100 and 150.
	    mDroid3D.moveTo((int)(mDroid3D.getDroidWidth(this) / 2.0f), (int)(mDroid3D.getDroidHeight(this) / 2.0f), 2.0f);
	    
	    mAnimationTypesSpinner = (Spinner)findViewById(R.id.SpnrAnimationTypes);
	    mAnimationTypesSpinner.setAdapter(new AnimationTypesSpnrAdapter());
	    
	    findViewById(R.id.BtnStartAnimation).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the start button id is handled; clicks from any other view fall through and do
		// nothing.
		switch(v.getId()){
		case R.id.BtnStartAnimation:
			startAnimation();
			break;
		}
	}

	private void startAnimation() {
		String animationType = null;
		// getSelectedItem can return null when nothing is selected, so the first name serves as
		// the default.
		if(mAnimationTypesSpinner.getSelectedItem() != null){
			animationType = (String)mAnimationTypesSpinner.getSelectedItem();
		}else{
			animationType = AnimationTypeStrs[0];
		}
		
		int index = AnimationTypeStrs.length;
		for(int iCount = 0; iCount < index; iCount++){
			if(animationType.equals(AnimationTypeStrs[iCount])){
				// no animation is started for the matched type yet
			}
		}
	}

	/**
	 * Serves the static name array to the spinner; observer registration keeps nothing, because
	 * the list is never changed through this adapter.
	 */
	private class AnimationTypesSpnrAdapter implements SpinnerAdapter{

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return AnimationTypeStrs.length;
		}

		@Override
		public Object getItem(int position) {
			return AnimationTypeStrs[position];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, and hasStableIds is false, so the spinner does not
			// rely on ids across changes.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView retView = null;
			
			// A recycled view is reused only if it is a TextView; otherwise a row is inflated with
			// no parent, which the lint suppression above covers.
			if(convertView != null && convertView instanceof TextView){
				retView = (TextView)convertView;
			}else{
				retView = (TextView)getLayoutInflater().inflate(R.layout.test_animation_type_item, null);
			}
			
			retView.setText(AnimationTypeStrs[position]);
			
			return retView;
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.test_animation_type_item;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// The array holds five fixed names, so the adapter reports itself as non-empty without
			// checking.
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The drop-down list uses the same TextView rows as the closed spinner.
			return getView(position, convertView, parent);
		}
		
	}
}
