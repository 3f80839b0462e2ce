/*
 * Lets the user choose Yes or No for excluding weekends and returns the choice to the caller. The
 * current status comes from saved state, or else from the intent extra FIELD_WEEKEND_EXCLUSION.
 * Picking the other item puts "excluded" or "included" into the launching intent and returns it
 * with RESULT_FIRST_USER. Picking the checked item returns RESULT_CANCELED, and either tap
 * finishes the activity.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;

	public class ExcludeWeekendActivity extends JallerioActivity
	{
		private String weekendStatus;
		private ListView listViewYesNo;
		/**
		 * Indexed by list position in the same order as the items built in onCreate: 0 (Yes) is
		 * "excluded" and 1 (No) is "included".
		 */
		private String[] weekendStatus_list = { "excluded", "included" };
		private int currentListPosition = 0;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_exclude_weekends);
			this.setTopBarTitle(this.getResources().getString(R.string.excludeWeekend_activity_title), FontSize.FONT_REGULAR);
			
			listViewYesNo = (ListView) findViewById(R.id.listViewYesNo);

			// Saved state takes precedence; the intent is read only when no status was saved.
			if(savedInstanceState != null)
				weekendStatus = savedInstanceState.getString("FIELD_WEEKEND_EXCLUSION");

			if(weekendStatus == null)
				weekendStatus = this.getIntent().getStringExtra("FIELD_WEEKEND_EXCLUSION");

			String[] items = {
					this.getResources().getString(R.string.action_yes),
					this.getResources().getString(R.string.action_no), };

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items);
			listViewYesNo.setAdapter(adapter);
			
			// Null or "excluded" selects position 0 (Yes), as TimeOfUseActivity shows it; any other
			// value selects position 1 (No).
			currentListPosition = (null == weekendStatus || isWeekEndExcluded(this.weekendStatus)) ? 0 : 1;
			listViewYesNo.setItemChecked(currentListPosition, true);
			
			listViewYesNo.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (position != currentListPosition)
					{
						// putExtra on the launching intent returns that same intent, so its other
						// extras travel back with the result.
						Intent returnIntent = ExcludeWeekendActivity.this.getIntent().putExtra("FIELD_WEEKEND_EXCLUSION", weekendStatus_list[position]);
						ExcludeWeekendActivity.this.setResult(JallerioActivity.RESULT_FIRST_USER, returnIntent);
					}
					else
					{
						ExcludeWeekendActivity.this.setResult(JallerioActivity.RESULT_CANCELED);
					}
					ExcludeWeekendActivity.this.finish();
				}
			});
		}

		/*************** animate left and right slide when finishing ********************************************/
		@Override
		public void finish() {
			super.finish();
			overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
		}
		/**********************************************************************************************************/
	
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// Saves the status as received; it never changes after onCreate because any tap
			// finishes at once.
			outState.putString("FIELD_WEEKEND_EXCLUSION", weekendStatus);
			super.onSaveInstanceState(outState);
		}
		
		private boolean isWeekEndExcluded(String weekEnd)
		{
			// Called only with a non-null value, because the null check before it in onCreate
			// short-circuits.
			return weekEnd.equals("excluded");	
		}
	}
