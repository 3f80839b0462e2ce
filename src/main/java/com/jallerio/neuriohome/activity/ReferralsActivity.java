/*
 * Shows the user's referrals in two detail cards, one for money rewards and one for other rewards,
 * plus a referral card that appears only when there are no referrals. onCreate sets the card
 * titles and invite buttons from the reseller flag. It then fetches the referrals in a background
 * task once a connection is available, and onPostExecute passes them to populateCards.
 * populateCards sorts the referrals newest first and walks each one's steps in step order to pick
 * a status and add up its rewards. It then fills both cards and the money total. A child result
 * code of 5000 is passed back to the caller and closes this screen.
 */
package com.jallerio.neuriohome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.cards.ReferralCard;
import com.jallerio.neuriohome.cards.ReferralDetailCard;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;
import com.jallerio.neuriohome.neuriowrapper.model.Referral;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ReferralsActivity extends JallerioActivity {

    private static final String TAG = ReferralsActivity.class.getName();
    private ReferralCard cardRefer;
    private ReferralDetailCard cardMonetaryDetails;
    private ReferralDetailCard cardNonMonetaryDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);

        // Configs.isReseller is a Boolean that may be null, and a null value counts as
        // non-reseller here.
        setTopBarTitle(getResources().getString(Configs.isReseller != null && Configs.isReseller ?
                R.string.referrals_referralsOverview : R.string.referrals_myReferrals),
                FontSize.FONT_REGULAR);

        cardRefer = new ReferralCard(this,
                (CardView) findViewById(R.id.cardRefer))
                .setCobrand(CurrentData.cobrand.getResource());

        cardMonetaryDetails = new ReferralDetailCard(this,
                (CardView) findViewById(R.id.cardMonetaryDetails));

        cardNonMonetaryDetails = new ReferralDetailCard(this,
                (CardView) findViewById(R.id.cardNonMonetaryDetails));

        boolean isReseller = Configs.isReseller != null && Configs.isReseller;

        // The title placeholder gets the currency symbol, so the monetary card is labelled with
        // it.
        cardMonetaryDetails.setTitle(String.format(
                getResources().getString(isReseller ? R.string.referrals_rewards :
                        R.string.referrals_myRewards),
                Utils.getCurrencySymbol()));
        // Resellers get no invite button on either detail card.
        cardMonetaryDetails.setInviteButtonEnabled(!isReseller);

        // The branches are written in the other order from the monetary title but pick the same
        // way; this placeholder gets the "other" label instead of a currency symbol.
        cardNonMonetaryDetails.setTitle(String.format(
                getResources().getString(!isReseller ? R.string.referrals_myRewards :
                        R.string.referrals_rewards),
                getResources().getString(R.string.referrals_other)));

        cardNonMonetaryDetails.setRewardsTitle(getResources().getString(R.string.referrals_reward));
        // Non-monetary rewards are names rather than amounts, so this card shows no total.
        cardNonMonetaryDetails.setTotalVisibility(View.INVISIBLE);
        cardNonMonetaryDetails.setInviteButtonEnabled(!isReseller);

        Utils.executeWhenConnected(this, new AsyncTask<Context, Integer, Boolean>() {

            // Set on the background thread in doInBackground and read on the UI thread in
            // onPostExecute.
            Referral[] referrals;

            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    this.referrals = JallerioClient.getReferrals(
                            Configs.userId,
                            Configs.isReseller);
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem getting the list of referrals", e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On failure the monetary card gets null data and the non-monetary card is hidden,
                // while cardRefer keeps its layout state.
                if (!success || referrals == null){
                    cardNonMonetaryDetails.setVisibility(View.GONE);
                    cardMonetaryDetails.setData(null);
                }else{
                    // Made visible before populating, because populateCards may hide it again when
                    // its list is empty.
                    cardMonetaryDetails.setVisibility(View.VISIBLE);
                    populateCards(referrals);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 5000 from a child is forwarded with this activity's own intent, and the
        // screen closes so the code keeps travelling up the stack.
        if(resultCode==5000) {
            setResult(5000, getIntent());
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void populateCards(Referral[] referrals) {
        // Copying into a new list lets the sort reorder the list without touching the passed
        // array.
        ArrayList<Referral> referralsArray = new ArrayList<>(Arrays.asList(referrals));

        // Sorts by createdAt, newest first: compare(January, March) returns 1, so the March
        // referral comes first.
        Collections.sort(referralsArray, new Comparator<Referral>() {
            @Override
            public int compare(Referral o1, Referral o2) {
                if (o1.createdAt.before(o2.createdAt)) {
                    return 1;
                }
                if (o2.createdAt.before(o1.createdAt)) {
                    return -1;
                }
                return 0;
            }
        });

        double total = 0;

        ArrayList<ReferralDetailCard.DetailItem> monetaryDetails = new ArrayList<>();
        ArrayList<ReferralDetailCard.DetailItem> nonMonetaryDetails = new ArrayList<>();

        for (Referral referral : referralsArray) {
            // A referral with no visible step keeps this "sent" status.
            String status = getResources().getString(R.string.referrals_sent_status);

            String rewards = "";
            double amount = 0;

            boolean monetary = false;
            boolean nonMonetary = false;

            if (referral.userReferralSteps != null) {
                // Steps are sorted by ascending step number so the loop below leaves status at the
                // highest-numbered visible step. Entries without a referral step go first.
                Arrays.sort(referral.userReferralSteps, new Comparator<Referral.UserReferralStep>() {
                    @Override
                    public int compare(Referral.UserReferralStep o1, Referral.UserReferralStep o2) {
                        if (o1.referralStep == null || o2.referralStep == null) {
                            // Each side maps to 0 when null and 1 otherwise, so with o1 null and
                            // o2 set the result is 0 - 1 = -1. Two null entries compare equal.
                            return (o1.referralStep == null ? 0 : 1) - (o2.referralStep == null ? 0 : 1);
                        }

                        if (o1.referralStep.step > o2.referralStep.step) {
                            return 1;
                        }

                        if (o1.referralStep.step < o2.referralStep.step) {
                            return -1;
                        }

                        return 0;
                    }
                });
                // Each visible step overwrites status, so the last visible one in ascending order
                // wins. Rewards count only for steps whose rewardedAt is set.
                for (Referral.UserReferralStep step : referral.userReferralSteps) {

                    if (step.referralStep != null) {
                        if (step.referralStep.visible) {
                            status = step.referralStep.name;
                        }
                        if (step.rewardedAt != null && step.referralStep.reward != null && step.referralStep.reward.name != null) {
                            // A reward named "money" is monetary, and its score is rounded to
                            // cents before it is added. For example, 7.499 becomes 749.9, rounds
                            // to 750, and ends up as 7.5.
                            if (step.referralStep.reward.name.equals("money")) {
                                amount += ((double) Math.round(step.referralStep.reward.score * 100)) / 100;
                                monetary = true;
                            } else {
                                nonMonetary = true;
                                // Other reward names are joined with newlines, and the first name
                                // gets no leading newline.
                                if (rewards.equals("")) {
                                    rewards = step.referralStep.reward.name;
                                } else {
                                    rewards += "\n" + step.referralStep.reward.name;
                                }
                            }
                        }
                    }
                }
            }

            if (monetary) {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US); //use Locale.US so ',' is the thousands separator and '.' is the decimal point

                // A whole amount is printed without decimals (15 gives "15"), and any other amount
                // gets exactly two (7.5 gives "7.50", 1234.5 gives "1,234.50").
                boolean useIntegers = ((int) amount) == amount;

                numberFormat.setMaximumFractionDigits(useIntegers ? 0 : 2);
                numberFormat.setMinimumFractionDigits(useIntegers ? 0 : 2);

                // A referral with both kinds of reward appears in both cards, with the same status
                // in each.
                monetaryDetails.add(new ReferralDetailCard.DetailItem(referral.firstName + " " + referral.lastName, status, Utils.getCurrencySymbol() + numberFormat.format(amount)));
            }

            if (nonMonetary) {
                nonMonetaryDetails.add(new ReferralDetailCard.DetailItem(referral.firstName + " " + referral.lastName, status, rewards));
            }

            // A referral with no rewarded step is still listed in the monetary card, at zero.
            // Every referral therefore lands in at least one list.
            if (!monetary && !nonMonetary) {
                monetaryDetails.add(new ReferralDetailCard.DetailItem(referral.firstName + " " + referral.lastName, status, Utils.getCurrencySymbol() + "0"));
            }

            // The total sums only money amounts across all referrals.
            total += amount;
        }

        if (nonMonetaryDetails.size() > 0) {
            cardNonMonetaryDetails.setVisibility(View.VISIBLE);
            cardNonMonetaryDetails.setData(nonMonetaryDetails);
        } else {
            cardNonMonetaryDetails.setVisibility(View.GONE);
        }

        if (monetaryDetails.size() > 0) {
            cardMonetaryDetails.setVisibility(View.VISIBLE);
            cardMonetaryDetails.setData(monetaryDetails);
        } else {
            cardMonetaryDetails.setVisibility(View.GONE);
        }

        // In this check a null isReseller disables invites, unlike the null-as-non-reseller checks
        // in onCreate.
        cardRefer.setInviteEnabled(Configs.isReseller != null && !Configs.isReseller);

        // Because every referral lands in some list, cardRefer shows only when the referral array
        // is empty.
        if ((nonMonetaryDetails.size() == 0) && (monetaryDetails.size() == 0)) {
            cardRefer.setVisibility(View.VISIBLE);
        } else {
            cardRefer.setVisibility(View.GONE);
        }

        // The total is set even when the monetary card is hidden.
        cardMonetaryDetails.setTotal(total);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Cobrand cobrand = CurrentData.cobrand.getResource();
        // The cobrand may be unset, so its name is passed as null in that case.
        Analytics.trackPageVisit("My Referrals", cobrand != null ? cobrand.name : null);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide after closing, matching the slide used to open screens.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

}
