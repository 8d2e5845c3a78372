package jp.co.dalteza.tests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.co.dalteza.droidsearch.AnimationImageProvider;
import jp.co.dalteza.droidsearch.DroidImageData;
import jp.co.dalteza.util.LogUtil;

/**
 * Test screen that shows the droid's looks: the standing droid, the first frame of each move
 * direction and each search pose, each composed from its part drawables.
 */
public class TestLooksActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logoutput(4);

		ScrollView scrollView = new ScrollView(this);
		LinearLayout looksLayout = new LinearLayout(this);
		looksLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(looksLayout);

		addLooks(looksLayout, new DroidImageData[]{ AnimationImageProvider.getStandDroidImageData() });

		DroidImageData[] moveLooks = new DroidImageData[4];
		for (int moveTo = AnimationImageProvider.AnimeImageMoveTo_Left; moveTo <= AnimationImageProvider.AnimeImageMoveTo_Down; moveTo++) {
			moveLooks[moveTo] = AnimationImageProvider.getMoveDroidImageDataArray(moveTo)[0];
		}
		addLooks(looksLayout, moveLooks);

		DroidImageData[] searchLooks = new DroidImageData[4];
		for (int type = AnimationImageProvider.AnimeImageSearch_Left; type <= AnimationImageProvider.AnimeImageSearch_Bottom; type++) {
			searchLooks[type] = AnimationImageProvider.getSearchDroidImageData(type);
		}
		addLooks(looksLayout, searchLooks);

		setContentView(scrollView);
	}

	/**
	 * One row of composed droids.
	 */
	private void addLooks(LinearLayout looksLayout, DroidImageData[] looks) {
		LinearLayout row = new LinearLayout(this);

		for (DroidImageData look : looks) {
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(look.getBitmap(this));
			imageView.setPadding(4, 4, 4, 4);
			row.addView(imageView);
		}

		looksLayout.addView(row);
	}
}
