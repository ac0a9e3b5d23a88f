/*
 * Shows the help texts from a string array as swipeable pages, each one a centred TextView that an
 * inline PagerAdapter builds on demand. The Next button moves one page forward. On the last page
 * it starts MainActivity with CLEAR_TOP and finishes this screen. The adapter and onNextClick both
 * read mPages, so the array must be loaded before the adapter is set.
 */
package com.calvitro.ok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Help pages; the last one leads on to MainActivity.
 */
public class ViewPagerFragmentActivity extends FragmentActivity {

	private ViewPager mPager;
	private String[] mPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		// Loaded before setAdapter so getCount never sees a null array; an empty array simply
		// gives zero pages.
		mPages = getResources().getStringArray(R.array.help_pages);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the view itself, so an identity comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(ViewPagerFragmentActivity.this);
				page.setGravity(Gravity.CENTER);
				page.setText(mPages[position]);
				// instantiateItem must attach the page to the container itself; destroyItem later
				// removes the same object.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	public void onNextClick(View v) {
		// With three pages, taps on items 0 and 1 move one page forward, and a tap on item 2
		// leaves for MainActivity.
		if (mPager.getCurrentItem() < mPages.length - 1) {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP drops anything stacked above an existing MainActivity, and finish removes
			// this screen so Back does not return to the help.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
