/*
 * Runs an always-on power target game: live power readings stream into a graph, and the user
 * captures the current reading as a target that is saved to the server. Readings arrive through
 * sampleRefreshListener, which stores them in the shared samples field; the action button and
 * changeGameState read index 0 of that array as the current value. gameState moves from NULL to
 * STARTED, then to FINISHED after a successful save, and back to STARTED five seconds later.
 * refreshViews redraws the screen for whichever state is current. The stream listener is added in
 * onCreate and onResume and removed in onPause.
 */
package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphPosition;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewAnnotation;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.Position;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.settings.AlwaysOnTargetActivity;
import com.jallerio.neuriohome.customComponents.JallerioBlippy;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlwaysOnGameActivity extends Activity {
    /**
     * Request code for the manual target screen, matched in onActivityResult.
     */
    private static final int REQUEST_ALWAYSON_TARGET = 0;

    private Activity self;
    private TextView textViewGoal, textViewSuccessBanner, textViewGameMessage, textViewCurrentTarget, textViewCurrentPower, textViewSetTargetManually;
    private Button buttonGameAction;
    private FrameLayout layoutGraphContainer;
    private ImageView imageViewClose;
    private JallerioBlippy blippy;
    /**
     * Latest readings from the stream, replaced on each refresh and null until the first one;
     * element 0 is treated as the current consumption.
     */
    private InstantMeasurement[] samples;
    private GraphViewSeries dataSeriesStartPoint;
    private GraphViewAnnotation annotationStartPower;
    private BroadcastReceiver wifiDropReceiver;

    private enum GameState {
        NULL,
        BUSY,
        STARTED,
        FINISHED
    }

    /**
     * NULL shows the intro copy; onCreate moves straight to STARTED when a saved target already
     * exists.
     */
    private GameState gameState = GameState.NULL;
    /**
     * A value of -1 means no start reading yet; the refresh listener fills it in from the first
     * sample that arrives while the state is STARTED.
     */
    private float gameStartPower = -1;
    /**
     * Holds the saved target read by userHasTarget, or the value just captured from a reading; it
     * is also passed to the manual target screen.
     */
    private int target = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alwayson_game);

        self = this;

        // Converts dp to pixels for the dashed line width, e.g. a density of 2.0 gives a 2 px
        // line.
        float density = this.getResources().getDisplayMetrics().density;

        // configure our generic views
        imageViewClose = (ImageView)findViewById(R.id.imageViewClose);
        textViewGoal = (TextView)findViewById(R.id.textViewGoal);
        textViewSuccessBanner = (TextView)findViewById(R.id.textViewSuccessBanner);
        textViewGameMessage = (TextView)findViewById(R.id.textViewGameMessage);
        textViewCurrentTarget = (TextView)findViewById(R.id.textViewCurrentTarget);
        textViewCurrentPower = (TextView)findViewById(R.id.textViewCurrentPower);
        textViewSetTargetManually = (TextView)findViewById(R.id.textViewSetTargetManually);
        layoutGraphContainer = (FrameLayout)findViewById(R.id.layoutGraphContainer);
        buttonGameAction = (Button)findViewById(R.id.buttonGameAction);

        textViewGoal.setTypeface(Typefaces.get(self, "Calibre-Semibold"));

        // configure the jallerio blippy, which makes this super easy
        dataSeriesStartPoint = new GraphViewSeries("StartPoint", new GraphViewSeries.GraphViewSeriesStyle(getResources().getColor(R.color.jallerioDarkBlueGray), Math.round(1 * density), GraphViewSeries.GraphViewSeriesStyle.LineStyle.DASHED), new GraphView.GraphViewData[0], true);

        // Generation is hidden and the horizontal line is shown, because that line marks the power
        // at which the game started.
        JallerioBlippy.Options blippyOptions = new JallerioBlippy.Options();
        blippyOptions.showGeneration = false;
        blippyOptions.showHorizontalLine = true;

        blippy = new JallerioBlippy(this, layoutGraphContainer, blippyOptions);

        // create our start power annotation, which should follow the horizontal line
        annotationStartPower = new GraphViewAnnotation() {
            @Override
            public String getAnnotationText() {
                // The label shows the start power rounded to whole watts, followed by the short
                // watts unit.
                return String.format(getResources().getString(R.string.aoGame_copy_startedAt), Math.round(gameStartPower) + " " + getResources().getString(R.string.units_watts_short) + "   ");
            }

            @Override
            public Position getAnnotationPosition() {
                // The label sits at 90% of the start power so it falls just under the line, e.g.
                // 500 W puts it at 450; while the start power is still -1 it rounds to -1.
                return new Position(GraphPosition.RIGHT, (int)Math.round(gameStartPower * 0.90));
            }
        };
        annotationStartPower.setColor(getResources().getColor(R.color.jallerioDarkBlueGray));

        blippy.getGraph().addAnnotation(annotationStartPower);

        // set up data
        CurrentData.instMeasurement.addRefreshListener(sampleRefreshListener);
        CurrentData.instMeasurement.resumeStream();

        // configure our game event listeners
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonGameAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only NULL and STARTED react to a press; in FINISHED the button is disabled by
                // refreshViews.
                switch(gameState) {
                    case NULL:
                        // start the game
                        changeGameState(GameState.STARTED);

                        break;
                    case STARTED:
                        // write target to server
                        if(samples != null && samples.length != 0) {
                            target = Math.round(samples[0].consumptionPower);
                            Location.NameScore targetScore = new Location.NameScore();
                            targetScore.name = "target";
                            targetScore.score = target;
                            targetScore.updatedAt = new Date();

                            // The callback result is handled off the view code: the failure toast
                            // is posted with runOnUiThread, and changeGameState can be called here
                            // because refreshViews posts its own view changes.
                            CurrentData.updateAlwaysOnTarget(self, Configs.sensorId, targetScore, new CurrentData.LocationUpdateCallback() {
                                @Override
                                public void onUpdateFinished(boolean succeeded) {
                                    if(!succeeded) {
                                        // there was an issue
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(self, "Something went wrong setting your target!", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        // set the game state to finished
                                        changeGameState(GameState.FINISHED);

                                        // pause for a bit, then reset it to STARTED again
                                        Timer timer = new Timer();
                                        // After 5000 ms the timer thread returns the game to
                                        // STARTED, which also resets the start power to the
                                        // reading at that moment, so the line moves to the new
                                        // level.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                changeGameState(GameState.STARTED);
                                            }
                                        }, 5000);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });

        // Set before the first refreshViews so returning users see the goal screen immediately
        // instead of the intro.
        if(userHasTarget()) {
            gameState = GameState.STARTED;
        }

        textViewSetTargetManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, AlwaysOnTargetActivity.class);
                // The current target is passed on so the manual screen can show it.
                intent.putExtra("FIELD_ALWAYSON_TARGET", target);
                startActivityForResult(intent, REQUEST_ALWAYSON_TARGET);
                self.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        refreshViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode) {
            case REQUEST_ALWAYSON_TARGET:
                // the target was updated manually, so close the game
                if(resultCode == 1) {
                    this.finish();
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Without a network the method returns after the alert, so neither the stream listener nor
        // the wifi receiver is registered for this resume.
        if(!Utils.isNetworkAvailable(this)) {
            Utils.showNoWifiAlert(this);
            return;
        }

        // show data
        CurrentData.instMeasurement.addRefreshListener(sampleRefreshListener);
        CurrentData.instMeasurement.resumeStream();

        // The returned receiver is kept so onPause can unregister the same instance.
        wifiDropReceiver = Utils.registerWifiDropListener(this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop listening
        Utils.unregisterWifiDropListener(this, wifiDropReceiver);
        // Removing the listener and pausing the stream stops updates while the screen is not
        // visible.
        CurrentData.instMeasurement.removeRefreshListener(sampleRefreshListener);
        CurrentData.instMeasurement.pauseStream();
    }

    private void changeGameState(GameState newState) {
        switch(newState) {
            case STARTED:
                // Entering STARTED takes the current reading as the new start power. With no
                // reading, the previous value stays, or -1 is left for the refresh listener to
                // replace.
                if(samples != null && samples.length > 0) {
                    // set the initial power value for the horizontal line
                    gameStartPower = samples[0].consumptionPower;
                }
                break;
        }

        gameState = newState;
        refreshViews();
    }

    private boolean userHasTarget() {
        // Has a side effect: the target field is overwritten with the stored value, and zero or a
        // negative value counts as no target.
        target = CurrentData.getAlwaysOnTarget(Configs.sensorId);
        return target > 0;
    }

    private void refreshViews() {
        // Posted to the UI thread because callers include the network callback and the timer
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Target text and the shared baseline (solar colour, hidden banner, visible goal)
                // are reset first, so each state below only applies its own differences.
                if(userHasTarget()) {
                    textViewCurrentTarget.setVisibility(View.VISIBLE);
                    textViewCurrentTarget.setText(String.format(getResources().getString(R.string.aoGame_copy_currentTarget), target + " " + getResources().getString(R.string.units_watts_short)));
                } else {
                    // or hide it
                    textViewCurrentTarget.setVisibility(View.INVISIBLE);
                }
                buttonGameAction.setBackgroundColor(getResources().getColor(R.color.generacSolar));
                textViewSuccessBanner.setVisibility(View.GONE);
                textViewGoal.setVisibility(View.VISIBLE);

                switch(gameState) {
                    case NULL:
                        // set the text
                        textViewGoal.setText(getResources().getString(R.string.aoGame_copy_question));
                        textViewGameMessage.setVisibility(View.VISIBLE);
                        textViewGameMessage.setText(getResources().getString(R.string.aoGame_copy_general));
                        buttonGameAction.setText(getResources().getString(R.string.aoGame_action_getStarted));
                        // The intro hides the current target even when one exists.
                        textViewCurrentTarget.setVisibility(View.INVISIBLE);
                        break;
                    case STARTED:
                        // Fades the intro message out over 200 ms as the game begins.
                        CustomAnimation.fadeInOut(textViewGameMessage, CustomAnimation.AnimationType.FADE_OUT, 200);
                        textViewGoal.setText(getResources().getString(R.string.aoGame_copy_goal));
                        // The label reads as setting a new target when one is already stored,
                        // otherwise as setting a first target.
                        buttonGameAction.setText(getResources().getString(userHasTarget() ? R.string.aoGame_action_setNewTarget : R.string.aoGame_action_setTarget));
                        buttonGameAction.setEnabled(true);
                        break;
                    case FINISHED:
                        textViewGoal.setVisibility(View.GONE);
                        textViewSuccessBanner.setVisibility(View.VISIBLE);
                        textViewSuccessBanner.setText(String.format(getResources().getString(R.string.aoGame_copy_success), target + " " + getResources().getString(R.string.units_watts_short)));
                        textViewCurrentTarget.setVisibility(View.VISIBLE);

                        // make our action button disabled for now
                        buttonGameAction.setEnabled(false);
                        buttonGameAction.setBackgroundColor(getResources().getColor(R.color.jallerioGrayDarker));
                        break;
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation keeps this screen in place while it slides out to the bottom.
        overridePendingTransition(R.anim.animation_hold, R.anim.animation_bottom_slide_out);
    }

    /*******************************************************************
     * LISTENERS
     *******************************************************************/
    private TimedResource.OnDataRefreshListener sampleRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reading the array on the UI thread means samples is only replaced there,
                    // next to the view code that reads it.
                    samples = CurrentData.instMeasurement.getResource();
                    if(samples == null || samples.length == 0) {
                        // no data, so clear the graph
                        blippy.reset();


                    } else {
                        // we have live data
                        Configs.alreadyShowedNoDataAlert = false;

                        // Covers entering STARTED before any sample existed, such as a returning
                        // user whose state was set in onCreate.
                        if((gameState == GameState.STARTED && gameStartPower < 0)) {
                            gameStartPower = samples[0].consumptionPower;
                        }
                        // Shows the current reading rounded to whole watts, e.g. 412.6 W is shown
                        // as 413.
                        textViewCurrentPower.setText(Math.round(samples[0].consumptionPower) + " " + getResources().getString(R.string.units_watts_short));

                        // show the data by pushing it to the graph
                        blippy.pushSamples(samples);
                        // The line follows the start power, which is still -1 until a start
                        // reading is known.
                        blippy.setHorizontalLineValue(gameStartPower);
                    }
                }
            });
        }
    };
}
