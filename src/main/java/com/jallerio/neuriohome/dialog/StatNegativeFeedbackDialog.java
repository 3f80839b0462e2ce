/*
 * Asks why an appliance statistic was wrong, offering three reasons and a cancel row, and reports
 * the picked reason to a callback as a fixed code string. The list rows and the feedbacks array
 * are matched by position, and every tap dismisses the dialog before anything is reported.
 */
package com.jallerio.neuriohome.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Typefaces;

import java.util.ArrayList;
import java.util.List;

public class StatNegativeFeedbackDialog extends Dialog {
    private static final String TAG = StatNegativeFeedbackDialog.class.getName();

    private ProgressDialog progressDialog;
    private TextView textViewDialogTitle;
    private ListView listViewOptions;

    /**
     * Codes by row position: 0 more, 1 less, 2 not at all, 3 cancel. The empty last code is never
     * sent, because the cancel row is skipped.
     */
    private final String[] feedbacks = new String[] {"incorrectMore", "incorrectLess", "incorrect", ""};

    /**
     * A no-op default, so a null callback argument still leaves something to call on tap.
     */
    private StatFeedbackCallback callback = new StatFeedbackCallback() {
        @Override
        public void onFeedbackProvided(@NonNull String feedback) {}
    };

    public StatNegativeFeedbackDialog(@NonNull Context context, @NonNull String applianceName, @Nullable StatFeedbackCallback statFeedbackCallback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stat_negative_feedback);

        if(statFeedbackCallback != null) {
            callback = statFeedbackCallback;
        }

        listViewOptions = (ListView) findViewById(R.id.listViewOptions);

        textViewDialogTitle = (TextView) findViewById(R.id.textViewDialogTitle);
        textViewDialogTitle.setTypeface(Typefaces.get(context, "Calibre-Light"));
        textViewDialogTitle.setText(String.format(context.getResources().getString(R.string.ada_negative_feedback_title), applianceName));

        // Row order must match feedbacks; a new row needs a code at the same index there.
        List<String> options = new ArrayList<>();
        options.add(context.getResources().getString(R.string.ada_feedback_copy_more));
        options.add(context.getResources().getString(R.string.ada_feedback_copy_less));
        options.add(context.getResources().getString(R.string.ada_feedback_copy_notAtAll));
        options.add(context.getResources().getString(R.string.action_cancel));
        listViewOptions.setAdapter(new ArrayAdapter<>(context, R.layout.feedback_option_item, options));

        listViewOptions.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                StatNegativeFeedbackDialog.this.dismiss();
                // The last row is cancel. With four rows, position 3 sends nothing, while position
                // 1 sends "incorrectLess".
                if(position != listViewOptions.getCount() - 1) {
                    callback.onFeedbackProvided(feedbacks[position]);
                }
            }
        });

    }

    /**
     * Closes the progress dialog field if it is showing and clears it, then closes this dialog if
     * still shown.
     */
    public void dismissAllDialogs(){
        if(progressDialog != null
                && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(isShowing()){
            dismiss();
        }
    }

    /**
     * Receives one of the non-empty codes from feedbacks.
     */
    public interface StatFeedbackCallback {
        void onFeedbackProvided(@NonNull String type);
    }
}
