/*
 * Menu screen with two buttons that each open a test screen, either the looks test or the
 * animation test. Both buttons share one click handler, which picks the target activity by the
 * clicked view's id and then starts it.
 */
package jp.co.dalteza.tests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.util.LogUtil;

public class TestMenuActivity extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logoutput(4);
		
		setContentView(R.layout.test_menu);
		
		findViewById(R.id.BtnTestLooks).setOnClickListener(this);
		findViewById(R.id.BtnTestAnimation).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent nextIntent = new Intent();
		switch(v.getId()){
		case R.id.BtnTestLooks:
			nextIntent.setClass(this, TestLooksActivity.class);
			break;
		case R.id.BtnTestAnimation:
			nextIntent.setClass(this, TestAnimationActivity.class);
			break;
		// Unknown ids return before startActivity, since the intent would have no target class.
		default:
			return;
		}
		
		startActivity(nextIntent);
	}
}
