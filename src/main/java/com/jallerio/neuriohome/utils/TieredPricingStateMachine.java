/*
 * Keeps one shared record of an electricity plan's type and its tiered pricing while the user
 * edits it, and uploads the tiers once both lists are filled. Tier counts, both lists, the
 * validity flags and the context are static, so every caller sees the same values; the plan type
 * and time-of-use flag live on the single instance. Callers obtain the instance with
 * createInstance, set the tier count, then supply the consumption and rate lists. Each list setter
 * calls saveData, which only uploads when both lists have entries, so whichever setter runs second
 * triggers the save. A successful save tears the instance down and closes the screen.
 */
package com.jallerio.neuriohome.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;

import java.util.ArrayList;

public class TieredPricingStateMachine {

    private static TieredPricingStateMachine tieredPricingStateMachine;
    private static ArrayList<String> tieredConsumptionList;
    private static ArrayList<String> tieredEnergyRateList;
    private static Boolean isTieredConsumptionValid = new Boolean(true);
    private static Boolean isTieredEnergyRateValid = new Boolean(true);
    private static Integer prevNumberOfTiers;
    private static Integer numberOfTiers;
    private static Context context;
    private String planType = null;
    private boolean areTimeOfUsePeriodsSetUp = false;

    /**
     * Only the first call stores the context, resets both tier counts to 0 and sets the plan;
     * later calls return the existing instance and ignore both arguments.
     */
    public static TieredPricingStateMachine createInstance(Context context, String planType) {
        if (tieredPricingStateMachine == null) {
            tieredPricingStateMachine = new TieredPricingStateMachine();
            TieredPricingStateMachine.context = context;
            numberOfTiers = 0;
            prevNumberOfTiers = 0;
            tieredPricingStateMachine.setPlanType(planType);
        }
        return tieredPricingStateMachine;
    }

    public static TieredPricingStateMachine getInstance() {
        return tieredPricingStateMachine;
    }

    public static void destroyInstance() {
        synchronized (tieredPricingStateMachine) {
            tieredPricingStateMachine = null;
            tieredConsumptionList = null;
            tieredEnergyRateList = null;
            numberOfTiers = null;
        }
    }

    /**
     * Needed to apply a new context or plan, since createInstance ignores its arguments while an
     * instance exists.
     */
    public static void reInitializeInstance(Context context, String planType) {
        destroyInstance();
        createInstance(context, planType);
    }

    /**
     * Forces the plan to "tiered" and replaces both lists with empty ones, so any previously
     * entered values are dropped. The capacity of tiers - 1 only sizes the storage; the lists
     * start with size 0.
     */
    public void setNumberOfTiers(int previousTiers, int tiers) {
        setPlanType("tiered");
        numberOfTiers = tiers;
        prevNumberOfTiers = previousTiers;

        initTieredConsumptionList(tiers - 1);
        initTieredEnergyRateList(tiers - 1);
        isTieredConsumptionValid = isNumberOfTiersValid();
        isTieredEnergyRateValid = isNumberOfTiersValid();
    }

    public void setArePeriodsSetUp(boolean areTimeOfUsePeriodsSetUp) {
        this.areTimeOfUsePeriodsSetUp = areTimeOfUsePeriodsSetUp;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getPlanType() {
        return planType;
    }

    public Integer getNumberOfTiers() {
        return numberOfTiers;
    }

    private void initTieredConsumptionList(int numberOfTiersNeeded) {
        TieredPricingStateMachine.tieredConsumptionList = new ArrayList<String>(numberOfTiersNeeded);
    }

    private void initTieredEnergyRateList(int numberOfTiersNeeded) {
        TieredPricingStateMachine.tieredEnergyRateList = new ArrayList<String>(numberOfTiersNeeded);
    }

    public ArrayList<String> getTieredConsumptionList() {
        return tieredConsumptionList;
    }

    public ArrayList<String> getTieredEnergyRateList() {
        return tieredEnergyRateList;
    }

    public void setTieredConsumptionList(Context context, String[] tcItems) {
        tieredConsumptionList.clear();
        for (int index = 0; index < tcItems.length; index++) {
            tieredConsumptionList.add(tcItems[index]);
        }

        saveData(context);
    }

    public void setTieredEnergyRateList(Context context, String[] terItems) {
        tieredEnergyRateList.clear();
        for (int index = 0; index < terItems.length; index++) {
            tieredEnergyRateList.add(terItems[index]);
        }

        saveData(context);
    }


    /**
     * Flags are recomputed only while both tier counts are set; otherwise their last stored values
     * are used. A flat plan always passes, a time-of-use plan needs its periods marked as set up,
     * and a tiered plan needs both flags true.
     */
    public boolean isInstanceInGoodState() {

        if (prevNumberOfTiers != null && numberOfTiers != null) {
            isTieredConsumptionValid = isNumberOfTiersValid();
            isTieredEnergyRateValid = isNumberOfTiersValid();
        }

        boolean tieredPlan = planType.equals("tiered");
        boolean timeOfUsePlan = planType.equals("timeOfUse");
        boolean flatPlan = planType.equals("flat");

        if ((tieredPlan && isTieredConsumptionValid && isTieredEnergyRateValid)
                || (timeOfUsePlan && areTimeOfUsePeriodsSetUp)
                || (flatPlan))
            return true;

        return false;
    }

    /**
     * Returns true only when the location for Configs.sensorId has pricing tiers and the count is
     * not growing: previous 3 and new 2 gives true, previous 2 and new 3 gives false.
     */
    public boolean isNumberOfTiersValid() {

        Location location = CurrentData.getLocation(Configs.sensorId);

        if (location != null && location.pricingTiers != null)
            if (prevNumberOfTiers >= numberOfTiers)
                return true;

        return false;
    }

    public boolean isTierConsumptionListValid() {
        if (tieredConsumptionList.size() == numberOfTiers)
            return true;
        return false;
    }

    public boolean isTierEnergyRateListValid() {
        if (tieredEnergyRateList.size() == numberOfTiers)
            return true;
        return false;
    }

    /**
     * Requires the consumption list to hold at least numberOfTiers - 1 numeric entries and the
     * rate list at least numberOfTiers; shorter lists throw on get, and non-numeric text throws
     * from parseDouble.
     */
    public static void saveData(final Context context) {

        Location.PricingTier[] updatedPricingTiers = new Location.PricingTier[numberOfTiers];

        // Returns without uploading while either list is still empty, which is what lets the first
        // of the two list setters pass through without saving.
        if (tieredConsumptionList.isEmpty() || tieredEnergyRateList.isEmpty()) {
            return;
        }

        for (int i = 0; i < numberOfTiers; ++i) {
            updatedPricingTiers[i] = new Location.PricingTier();

            // With 3 tiers, consumption ["500","1000"] and rates ["0.10","0.12","0.15"], this
            // builds (500, 0.10), (1000, 0.12) and a last tier with only price 0.15.
            if (i < numberOfTiers - 1) {
                updatedPricingTiers[i].maxConsumption = Double.parseDouble(tieredConsumptionList.get(i));
                updatedPricingTiers[i].price = Double.parseDouble(tieredEnergyRateList.get(i));
            }
            else if (i == numberOfTiers - 1) {
                // don't input a Max Consumption limit for last tier
                updatedPricingTiers[i].price = Double.parseDouble(tieredEnergyRateList.get(i));
            }
        }

        // The toast uses the stored static context, while finish is called on the context passed
        // in, which must be an Activity for the cast.
        CurrentData.updateAllTierInfo(TieredPricingStateMachine.context, Configs.sensorId, updatedPricingTiers, new CurrentData.LocationUpdateCallback() {

        @Override
            public void onUpdateFinished(boolean success) {

                if (success) {
                    Toast.makeText(TieredPricingStateMachine.context, "All tier info saved successfully!!", Toast.LENGTH_LONG).show();
                    destroyInstance();
                    ((Activity) context).finish();
                }

                // Runs whether or not the save succeeded, so cached consumption and user data are
                // refetched either way.
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.userInfo.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });
    }

}
