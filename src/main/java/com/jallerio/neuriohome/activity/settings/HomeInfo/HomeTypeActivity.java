/*
 * Shows the Location.HomeType labels as a single-choice list and pre-checks the row whose value
 * matches FIELD_HOMETYPE from the caller. Tapping a row returns that row's value under
 * FIELD_HOMETYPE with RESULT_OK, but only if it differs from the pre-checked row. Otherwise, and
 * on Back, the screen finishes with no result data, so HomeInfoActivity receives null and leaves
 * the type as it was.
 */
package com.jallerio.neuriohome.activity.settings.HomeInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.model.Location;

public class HomeTypeActivity extends JallerioActivity {
    private Location.HomeType [] homeTypes;
    private String [] homeTypesArrays;

    private ListView listViewHomeTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hometype);
        setTopBarTitle(getString(R.string.homeType_activity_title), FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        // If the caller sent no extra, this becomes null; value.equals(null) is false, so no row
        // matches and the fallback row stays checked.
        String defaultHomeType = "";
        if ( intent != null ) {
            defaultHomeType = intent.getStringExtra("FIELD_HOMETYPE");
        }

        homeTypes = Location.HomeType.values();
        homeTypesArrays = new String[homeTypes.length];
        // Row checked when no home type value matches the incoming one.
        final int defaultCheckedPosition = 2;
        int checkedItemPosition = defaultCheckedPosition;
        // Labels are laid out in enum order, so list position i always maps back to homeTypes[i]
        // in save.
        for ( int i = 0; i < homeTypes.length; i++ ) {
            homeTypesArrays[i] = homeTypes[i].label;
            if ( homeTypes[i].value.equals(defaultHomeType) ) {
                checkedItemPosition = i;
            }
        }

        listViewHomeTypes = (ListView) findViewById(R.id.listViewHomeTypes);
        ArrayAdapter<String> homeTypeListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice,
                homeTypesArrays);
        listViewHomeTypes.setAdapter(homeTypeListAdapter);
        listViewHomeTypes.setItemChecked(checkedItemPosition, true);

        // Copied into a final local so the anonymous listener can capture the initial position.
        final int finalCheckedItemPosition = checkedItemPosition;
        listViewHomeTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view,
                                                                             int position, long id) {
                                                         // Compared with the pre-checked row, so tapping it
                                                         // again closes without a result.
                                                         save(position != finalCheckedItemPosition);
                                                     }
                                                 }

        );
    }

    @Override
    public void onBackPressed()
    {
        // Finishes without setResult, which the caller sees as null data.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    private void save(boolean hasChanged) {
        if ( hasChanged ) {
            Intent intent = getIntent();
            // In single-choice mode the tapped row is already checked when the click listener
            // runs, so this is the tapped row's value.
            intent.putExtra("FIELD_HOMETYPE", homeTypes[listViewHomeTypes.getCheckedItemPosition()].value);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
