/*
 * Shows the tips held by TipsManager in a list whose tapped row is passed to
 * EnergyTipsListAdapter, and closes with a slide-down animation. onCreate builds the adapter from
 * the manager's current list and selects the first row. Between onResume and onPause the screen is
 * registered as a tips listener. Each new-tip callback builds a fresh adapter from the manager's
 * list and swaps it into the ListView.
 */
package com.jallerio.neuriohome.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.listadapter.EnergyTipsListAdapter;

public class EnergyTipsActivity extends JallerioActivity implements TipsManager.NewTipsListener {

    private ImageButton imageButtonClose;
    private EnergyTipsListAdapter arrayAdapterTips;
    private ListView listViewEnergyTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_energy_tips);

        setTopBarVisibility(View.GONE);
        listViewEnergyTips = (ListView) findViewById(R.id.listViewEnergyTips);

        imageButtonClose = (ImageButton) findViewById(R.id.imageButtonCloseTips);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish is overridden below, so closing through this button also plays the exit
                // animation.
                EnergyTipsActivity.this.finish();
            }
        });

        arrayAdapterTips = new EnergyTipsListAdapter(EnergyTipsActivity.this,
                                        TipsManager.getInstance(EnergyTipsActivity.this).getList(),
                                        getLayoutInflater());
        listViewEnergyTips.setAdapter(arrayAdapterTips);
        listViewEnergyTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the arrayAdapterTips field at tap time, so after onNewTipReceived replaces
                // the adapter, taps go to the new one.
                arrayAdapterTips.setSelectedPosition(i);
            }
        });
        // Starts with the first tip selected, so one entry is marked before any tap.
        arrayAdapterTips.setSelectedPosition(0);
    }


    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish() so this pair replaces the default transition: the
        // incoming screen holds while this one slides out downward.
        overridePendingTransition(R.anim.animation_hold,
                R.anim.animation_bottom_slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so new-tip callbacks reach this screen only while it
        // is in the foreground.
        TipsManager.getInstance(EnergyTipsActivity.this).addNewTipsListener(EnergyTipsActivity.this);
    }

    @Override
    protected void onPause() {
       super.onPause();

        TipsManager.getInstance(EnergyTipsActivity.this).removeNewTipsListener(EnergyTipsActivity.this);
    }

    @Override
    public void onNewTipReceived() {
        // A new adapter is built rather than updating the old one, so the list reflects whatever
        // list the manager returns now.
        arrayAdapterTips = new EnergyTipsListAdapter(EnergyTipsActivity.this,
                                                     TipsManager.getInstance(EnergyTipsActivity.this).getList(),
                                                     getLayoutInflater());
        arrayAdapterTips.notifyDataSetChanged();
        listViewEnergyTips.setAdapter(arrayAdapterTips);
    }
}
