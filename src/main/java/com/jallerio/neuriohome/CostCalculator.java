package com.jallerio.neuriohome;

import android.util.Log;

import com.jallerio.neuriohome.customComponents.ForecastGraph.PricedConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.ConGenDataSummary;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.TimeOfUsePricing;
import com.jallerio.neuriohome.utils.JallerioTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Tools for calculating cost information given the consumption summary information
 */
public class CostCalculator {
	private static final String TAG = CostCalculator.class.getName();

	/**
	 * Net kWh for the billing cycle, or -1 until a refresh delivers data. A refresh with no data
	 * keeps the previous value.
	 */
	private static double consumedEnergy = -1;

	private static TimedResource.OnDataRefreshListener consumptionRefreshListener = new TimedResource.OnDataRefreshListener() {
		@Override
		public void onDataRefreshed() {
			// Only the first summary is used; extra items are only logged. The value is net of
			// generation, so it can be negative, and 7,200,000 watt-seconds is 2 kWh.
			ConsumptionSummary[] totalCons = CurrentData.totalCons.getResource();
			if (totalCons != null && totalCons.length > 0) {
				if (totalCons.length > 1) {
					Log.w(TAG, "more than one items were found on the total consumption within " +
							"billingCycle");
				}
				// to kWh
				consumedEnergy = (totalCons[0].consumptionEnergy - totalCons[0].generationEnergy) / 1000.0 / 3600.0;
			} else {
				Log.e(TAG, "Total consumption returned was null");
			}
		}
	};

	/**
	 * Until this runs, consumedEnergy stays -1 and tiered rates use the first capped tier.
	 */
	public static void init() {
		CurrentData.totalCons.addRefreshListener(consumptionRefreshListener);
	}


	/**
	 * Return the current cost rate for the given power, with tax applied.
	 *
	 * @param powerInWatts
	 * @return
	 */
	public static double getCostPerKw(double powerInWatts) {

		double taxRate = 0;
		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location != null) {
			taxRate = location.taxRate;
		}

		// taxRate is a percentage. For example, a rate of 0.1, 1000 W and 5% tax give 0.1 × 1000 ×
		// 1.05 = 105. With no location, tax is 0.
		return getCurrentEnergyRate() * powerInWatts * (1 + (taxRate / 100.0));
	}

	/**
	 * Return cost for the kw per hour
	 *
	 * @param kw - consumption in kWh
	 * @return
	 */
	public static double getCostPerKwh(double kw, int numberOfBillingCycles) {

		// Use the selected, sensor Location.
		Location location = CurrentData.getLocation(Configs.sensorId);

		double retVal = 0.0;

		if (location != null) {

            boolean feedIn = false;

            // If solar billing exists, and is not equal to netMetering, then the billing is
            // feed in.  If solar billing does not exist, then it will be neither net metering
            // nor feed in.

            if (location.solarBilling != null) {
                // The flag is set for any solar billing name other than "netMetering". When set,
                // negative energy is priced at solarBilling.score instead of the grid rate.
                if (!(location.solarBilling.name.equals("netMetering"))) {
                    feedIn = true;
                } else {
                    feedIn = false;
                }
            }


			Location.PricingTier[] pricingTiers = location.pricingTiers;

			if (location.billingType.equals("flat")) {


				// The ternary binds before the multiply, so the chosen rate multiplies kw.
				// Negative kw therefore gives a negative amount (a credit).
				retVal = ((kw < 0) && (feedIn) ? location.solarBilling.score : location.energyRate) * kw;
				retVal += (numberOfBillingCycles * location.fixedCharge);

			} else if (location.billingType.equals("tiered")) {

				// Need to do computation.

				if (pricingTiers == null) {
					// A tiered location without tiers yields 0 with no fixed charge, as does any
					// unrecognised billing type below.
					retVal = 0.0;

				} else
					if (kw < 0) {

						// If we have negative energy, we use the lowest pricing tier for
						// that energy.

						retVal = (feedIn ? location.solarBilling.score : pricingTiers[0].price) * kw;

						retVal += (numberOfBillingCycles * location.fixedCharge);

				} else {

					// We have positive energy.

					double kwAcct = kw;

					for (int i = 0; i < pricingTiers.length; i++) {

						if ((pricingTiers[i].maxConsumption != null) && (kw <= pricingTiers[i].maxConsumption)) {

							// All remaining kw use this tier's price.

							retVal += kwAcct * pricingTiers[i].price;

							break;

						} else if ((pricingTiers[i].maxConsumption != null) && (kw > pricingTiers[i].maxConsumption)) {

							// Use some of remaining kw with this price and then kw for next.

							if ((i > 0) && (i < (pricingTiers.length - 1))) {
								// First, account for the value between the previous tier and this tier.

								retVal += pricingTiers[i].price * (pricingTiers[i].maxConsumption - pricingTiers[i - 1].maxConsumption);
								kwAcct -= (pricingTiers[i].maxConsumption - pricingTiers[i - 1].maxConsumption);

							} else {

								// First, account for the value up to this tier.

								retVal += pricingTiers[i].price * pricingTiers[i].maxConsumption;
								kwAcct -= pricingTiers[i].maxConsumption;
							}

						// If the tier has no price max, then we just use the base rate.

						} else {

							retVal += kwAcct * pricingTiers[i].price;
						}
					}

					// Apply everything that we need to account for the base price of the selected billing cycles.

					retVal += (numberOfBillingCycles * location.fixedCharge);
				}

			} else {
				return 0;
			}
		}

		return retVal;
	}

	private static double getCurrentEnergyRate() {
		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location != null) {
			Location.PricingTier[] pricingTiers = location.pricingTiers;

			if (location.billingType.equals("flat")) {

				// Flat rate.
				return location.energyRate;

			} else if (location.billingType.equals("tiered")) {
				// Tiered rate.
				if (pricingTiers != null) {
					for (Location.PricingTier tier : pricingTiers) {
						// The first tier whose cap exceeds the cycle's net kWh sets the rate.
						// Before the first refresh consumedEnergy is -1, so the first capped tier
						// matches.
						if (tier.maxConsumption != null && consumedEnergy < tier.maxConsumption) {
							return tier.price;
						}
					}
				}
				// Once consumption is past every capped tier, the last tier's price applies.
				if (pricingTiers != null && pricingTiers.length > 0) {
					return pricingTiers[pricingTiers.length - 1].price;
				} else {
					return location.energyRate;
				}

			} else if (location.billingType.equals("timeOfUse")) {

				// Use the current sensor time.

				Date currentSensorTime = JallerioTime.getCurrentSensorTime();

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentSensorTime);
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				boolean isWeekend = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
						|| calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

				if (location.timeOfUsePricing == null || location.timeOfUsePricing.pricingPeriods == null) {

					// TimeOfUse locations should always have timeOfUsePricing but just in case.

					return location.energyRate;

				} else {

					boolean excludeWeekends = location.timeOfUsePricing.weekends == null || location.timeOfUsePricing.weekends.equals("excluded");
					// Arrays.sort works in place, so the location's own pricingPeriods array is
					// left reordered.
					TimeOfUsePricing.PricingPeriod[] sortedPricingPeriod = sortPricingPeriods(location.timeOfUsePricing.pricingPeriods);

					// Periods are scanned in start order. On an excluded weekend the first offPeak
					// period wins; otherwise the first period whose end is after the current hour
					// wins, and start is not checked.
					for (TimeOfUsePricing.PricingPeriod period : sortedPricingPeriod) {
						// Check to see if weekends and offpeak
						if (isWeekend && excludeWeekends) {
							if (period.type.equals("offPeak")) {
								return period.price;
							}
						} else if (hourOfDay < period.end) {
							return period.price;
						}
					}
				}

			}
			// This is also reached when a timeOfUse location matches no period, so that case logs
			// this message and returns 0.
			Log.w(TAG, "The billing type '" + location.billingType + "' is not supported!");
		}
		return 0;
	}

	public static Date getLastBillingDate() {
		int billingCycleDay = null != Configs.billingCycleDay ? Configs.billingCycleDay : 1;
		Calendar lastBillingDate = Calendar.getInstance();

		// With a cycle day of 20: on Mar 15 this gives Feb 20, and on Mar 25 it gives Mar 20. With
		// a cycle day of 30 on Mar 15, February has no 30th, so the date falls back to Mar 1.
		if (billingCycleDay <= lastBillingDate.get(Calendar.DAY_OF_MONTH)) {
			lastBillingDate.set(Calendar.DAY_OF_MONTH, billingCycleDay);
		} else {
			Calendar lastMonth = Calendar.getInstance();
			// Moving to day 1 before stepping the month keeps Calendar from clamping the day (for
			// example Mar 31 becoming Feb 28) before the target day is set.
			lastMonth.set(Calendar.DAY_OF_MONTH, 1);
			lastMonth.add(Calendar.MONTH, -1);
			if (billingCycleDay <= lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				lastBillingDate.set(Calendar.DAY_OF_MONTH, 1);
				lastBillingDate.add(Calendar.MONTH, -1);
				lastBillingDate.set(Calendar.DAY_OF_MONTH, billingCycleDay);
			} else {
				lastBillingDate.set(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// The date is midnight in the device's Calendar fields, which are treated as sensor time
		// and then converted to local time.
		lastBillingDate.set(Calendar.HOUR_OF_DAY, 0);
		lastBillingDate.set(Calendar.MINUTE, 0);
		lastBillingDate.set(Calendar.SECOND, 0);
		lastBillingDate.set(Calendar.MILLISECOND, 0);

		// Convert the billing date from sensor time to local time.

		return JallerioTime.sensorToLocal(lastBillingDate.getTime());
	}

	public static Date getNextBillingDate() {
		int billingCycleDay = null != Configs.billingCycleDay ? Configs.billingCycleDay : 1;
		Calendar nextBillingDate = Calendar.getInstance();

		// With a cycle day of 31: on Jan 15 this gives Jan 31, and on Jan 31 it gives Mar 1,
		// because February has no 31st.
		if (billingCycleDay > nextBillingDate.get(Calendar.DAY_OF_MONTH)) {
			Calendar currentCal = Calendar.getInstance();
			if (currentCal.getActualMaximum(Calendar.DAY_OF_MONTH) >= billingCycleDay) {
				nextBillingDate.set(Calendar.DAY_OF_MONTH, billingCycleDay);
			} else {
				nextBillingDate.set(Calendar.DAY_OF_MONTH, 1);
				nextBillingDate.add(Calendar.MONTH, 1);
			}
		} else {
			nextBillingDate.set(Calendar.DAY_OF_MONTH, 1);
			nextBillingDate.add(Calendar.MONTH, 1);
			if (nextBillingDate.getActualMaximum(Calendar.DAY_OF_MONTH) >= billingCycleDay) {
				nextBillingDate.set(Calendar.DAY_OF_MONTH, billingCycleDay);
			} else {
				nextBillingDate.set(Calendar.DAY_OF_MONTH, 1);
				nextBillingDate.add(Calendar.MONTH, 1);
			}
		}

		nextBillingDate.set(Calendar.HOUR_OF_DAY, 0);
		nextBillingDate.set(Calendar.MINUTE, 0);
		nextBillingDate.set(Calendar.SECOND, 0);
		nextBillingDate.set(Calendar.MILLISECOND, 0);

		// Convert the billing date from sensor time to local time.

		return JallerioTime.sensorToLocal(nextBillingDate.getTime());
	}


	/**
	 * Sums up consumption, generation, imported and exported energy since the last billing date,
	 * computes the solar percentage and then the savings and forecast costs.
	 */
	public static synchronized ConGenDataSummary getConGenDataSummary(boolean timeOfUse, ConsumptionSummary[] consumptionSummary) {

		// can't say anything if no info
		if (consumptionSummary == null ||
				consumptionSummary.length < 2) {
			// Fewer than two summaries returns null; later steps read the last summary without
			// checking.
			return null;
		}
		// Get the location from the local cache.
		Location location = CurrentData.getLocation(Configs.sensorId);

		// sum up the energy since the last billing date
		double daysConsumption = 0;
		double daysGeneration = 0;
        double daysImported = 0;
        double daysExported = 0;


		for (int ii = 0; ii < consumptionSummary.length; ++ii) {
			// getLastBillingDate reads the clock, so it is recomputed for every summary.
			if (consumptionSummary[ii].start.getTime() == getLastBillingDate().getTime() ||
					consumptionSummary[ii].start.after(getLastBillingDate())) {
				// to kWh
				daysConsumption = daysConsumption +
						consumptionSummary[ii].consumptionEnergy / 3600 / 1000;
				daysGeneration = daysGeneration +
						consumptionSummary[ii].generationEnergy / 3600 / 1000;
                daysImported = daysImported +
                        consumptionSummary[ii].importedEnergy / 3600 / 1000;
                daysExported = daysExported +
                        consumptionSummary[ii].exportedEnergy / 3600 / 1000;
			}
		}


		// compute the solar percentage
		double solarPercentage = 0.0;
		ConGenDataSummary conGenSum;

		if (location != null) {
			conGenSum = new ConGenDataSummary();
			if (location.solarBilling != null) {
				if (!location.solarBilling.name.equalsIgnoreCase("netMetering")) {
					if (location.solarBilling.name.equalsIgnoreCase("feedInConGen")) {
						// consumed solar as percentage of total consumption
						solarPercentage = ((daysConsumption - daysImported) / daysConsumption) * 100;
					} else {
						solarPercentage = (daysGeneration / daysConsumption) * 100;
					}

				} else {
					solarPercentage = (daysGeneration / daysConsumption) * 100;
				}
			} else {
				solarPercentage = (daysGeneration / daysConsumption) * 100;
			}

			conGenSum.consumptionSum = daysConsumption;
			conGenSum.generationSum = daysGeneration;
            conGenSum.importedSum = daysImported;
            conGenSum.exportedSum = daysExported;
			// 0/0 gives NaN, which isInfinite does not catch, and Math.round(NaN) returns 0. Only
			// a zero consumption with a nonzero numerator reaches the branches below.
			if (!Double.isInfinite(solarPercentage)) {
				conGenSum.solarPercentage = Math.round(solarPercentage);
			} else if (daysConsumption == 0 && daysGeneration == 0) {
				conGenSum.solarPercentage = 0;
			} else {
				conGenSum.solarPercentage = 100;
			}

			// Costs are computed before the sums are replaced below, and for feedInConGen the
			// reported sums become imported and exported energy.
			conGenSum = getConGenCostsSummary(timeOfUse, consumptionSummary, conGenSum);

            if (location.solarBilling != null) {
                if (location.solarBilling.name.equalsIgnoreCase("feedInConGen")) {
                    conGenSum.consumptionSum = daysImported;
                    conGenSum.generationSum = daysExported;
                }
            }
		} else {
			conGenSum = null;
		}

		return conGenSum;
	}

	private static ConGenDataSummary getConGenCostsSummary(boolean timeOfUse, ConsumptionSummary[] consumptionSummary,
	                                                       ConGenDataSummary conGenSum) {
		Location location = CurrentData.getLocation(Configs.sensorId);
		if (consumptionSummary != null && location != null && location.billingType != null) {
			if (timeOfUse) {
				// The path is chosen by the caller's flag, not by location.billingType.
				return getSavingsAndForecastForTou(timeOfUse, consumptionSummary, conGenSum);
			} else {
				// flat and tiered billing types are similar
				return getSavingsAndForecastForFlatAndTiered(timeOfUse, consumptionSummary, conGenSum);
			}
		}
		return null;
	}

	private static ConGenDataSummary getSavingsAndForecastForFlatAndTiered(boolean timeOfUse, ConsumptionSummary[] consumptionSummary,
	                                                                       ConGenDataSummary conGenSum) {

		if (consumptionSummary == null) {
			return null;
		}

		// Determine if there are solar services.  Leasing costs are added for each summary,
		// and power purchase costs are based on our generated energy.

		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location == null || location.billingType == null) {
			return null;
		}

		double solarLease = 0.0;
		double solarPowerPurchase = 0.0;

		if (location.solarServiceCost != null) {
			if (location.solarServiceCost.name.equals("lease")) {
				solarLease = location.solarServiceCost.score;
			}
			if (location.solarServiceCost.name.equals("powerPurchase")) {
				solarPowerPurchase = location.solarServiceCost.score;
			}
		}

		// Determine if we are net metering, and what our solarCreditRate is.  If netMetering is
		// not then we will split up our exported and imported power.  Since the sensor knows
		// nothing about net metering, we will set the consumptionEnergy to (consumptionEnergy -
		// generationEnergy) if we are net metering.

		boolean solarBilling = false;
		double solarCreditRate = 0.0;

		if (location.solarBilling != null) {
			if (!(location.solarBilling.name.equals("netMetering"))) {
				solarBilling = true;
				solarCreditRate = location.solarBilling.score;
			}
		}

		// Get solar incentive.

		double solarIncentive = 0.0;
		if (location.solarIncentive != null) {
			solarIncentive = location.solarIncentive;
		}

		// This list will be populated if this is the first cycle, or if >24h have elapsed.  We
		// will always have a forecast list of at least one element.

		ArrayList<PricedConsumptionSummary> workingPricedConsumptionSummary = new ArrayList<PricedConsumptionSummary>();

		// This is the active start time.

		long holdStart = -1;

		// We will also track our price and solarAccount values since the last billing date.

		double holdPrice = 0.0;
		double holdImportedPrice = 0.0;
		double holdSolarAccount = 0.0;
		double holdSolarIncentive = 0.0;
		double holdExportedPrice = 0.0;
		double lastCostWithSolar = 0.0;
		double lastCost = 0.0;
		double holdConsEnergy = 0.0;
		double holdGrossConsEnergy = 0.0;
		double holdGenEnergy = 0.0;

		// Iterate through each of the provided summaries.

		for (int i = 0; i < consumptionSummary.length; ++i) {

			// Ignore everything prior to the previous billing cycle.
			Date previousCycle = getLastBillingDate();

			// A summary is included when it ends after the last billing date, so one that
			// straddles the boundary counts in full. getConGenDataSummary and the timeOfUse path
			// instead test the summary's start.
			if (consumptionSummary[i].end.after(previousCycle)) {

				// Initialize our hold start when we enter a new hold period.

				if (holdStart == -1) {
					holdStart = consumptionSummary[i].start.getTime();
				}

				// Calculate our energy charge for this solar cycle, and accumulate that charge into our
				// holdSolarAccount.

				holdSolarAccount += consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000 + solarLease;


				// Add up holdSolarIncentive

				holdSolarIncentive += consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;

				// Accumulate our consumption and generation totals.

				double brConsEnergy;

				if (solarBilling) {

					brConsEnergy = consumptionSummary[i].consumptionEnergy;

				} else {

					brConsEnergy = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);
				}

				holdConsEnergy += brConsEnergy / 3600 / 1000;
				holdGrossConsEnergy += consumptionSummary[i].consumptionEnergy / 3600 / 1000;

				double brGenEnergy;

				if (solarBilling) {

					brGenEnergy = consumptionSummary[i].generationEnergy;

				} else {

					brGenEnergy = 0.0;
				}

				holdGenEnergy += brGenEnergy / 3600 / 1000;

                double holdImported = 0;
				if (solarBilling) {

					holdImported += consumptionSummary[i].importedEnergy;
                }
                double holdExported = 0;
                if (solarBilling) {

                    holdExported += consumptionSummary[i].exportedEnergy;
                }

				// Calculate our general price.

                holdPrice += getCostPerKwh(consumptionSummary[i].consumptionEnergy / 3600 / 1000, 0);
                getCostPerKwh((consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy) / 3600 / 1000, 0);
                holdImportedPrice += getCostPerKwh(consumptionSummary[i].importedEnergy / 3600 / 1000, 0);
                // add credit from total exported energy
                holdExportedPrice += consumptionSummary[i].exportedEnergy * solarCreditRate / 3600 / 1000;

				// See if we should create a new block in our consumptionSummaries array.

				if (consumptionSummary[i].end.getTime() - holdStart >= 86400000) {

					workingPricedConsumptionSummary.add(new PricedConsumptionSummary(consumptionSummary[i]));
					workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).start = new Date(holdStart);
					// getCostPerKwh is called with 0 cycles, so the fixed charge is left out and
					// tiers apply to the cumulative net kWh since the cycle start.
					workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price = getCostPerKwh(holdConsEnergy, 0) - holdGenEnergy * solarCreditRate + solarLease + holdSolarAccount - holdSolarIncentive;
					double positivePriceCredit;
					if (solarBilling) {

						positivePriceCredit = holdGenEnergy * solarCreditRate;

					} else {

						positivePriceCredit = 0.0;
					}

					// Compute and apply our tax to this block.

					if (workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price > 0) {
						workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price =
								(workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price * (1 + (location.taxRate / 100.0))) + (positivePriceCredit * (location.taxRate / 100.0));
					}

					// Start the next hold period.

					holdStart = consumptionSummary[i].end.getTime();

					// The block price passed in excludes the fixed charge (cycles 0 above), so the
					// fixed charge is added here before the lease and tax are adjusted.
					lastCostWithSolar = computeCostWithSolar(location, workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price + location.fixedCharge);
					lastCost = getCostPerKwh(holdGrossConsEnergy, 1);
					if (lastCost > 0) {
						lastCost = lastCost * (1 + (location.taxRate / 100.0));
					}
				}
			}
		}

		// Check to see if we still have no forecast data.  If so, we assume that we consumed nothing.

		if (workingPricedConsumptionSummary.isEmpty()) {
			// If no block closed, lastCost is still 0 here, so only the fixed charge, and the
			// prorated solar service cost for the solar figure, are taxed.
			lastCost = applyTax(lastCost + location.fixedCharge, location.taxRate);
			lastCostWithSolar = applyTax(location.fixedCharge + getSpreadOutSolarServiceCost(location), location.taxRate);
		}

		double savingsComplete = applyTax(holdImportedPrice + location.fixedCharge + holdSolarAccount - holdExportedPrice, location.taxRate);
		double savingsSol = applyTax(holdPrice + location.fixedCharge, location.taxRate);

		if (solarBilling) {
			// With solar billing, the saving is all consumption at grid price minus what was
			// actually paid: imports, fixed charge and solar charges, less export credit.
			conGenSum.savedCost = savingsSol - savingsComplete;
		} else {
			conGenSum.savedCost = lastCost - lastCostWithSolar;
		}

		return calculateForecastCostsAndSetGraph(timeOfUse, consumptionSummary, workingPricedConsumptionSummary, conGenSum);
	}

	private static ConGenDataSummary getSavingsAndForecastForTou(boolean timeOfUse, ConsumptionSummary[] consumptionSummary,
	                                                             ConGenDataSummary conGenSum) {

		if (consumptionSummary == null) {
			return null;
		}

		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location == null || location.billingType == null) {
			return null;
		}

		// Days left until the next billing date.
		long billingCycleDays = getDaysInBillingCycle(true) - getDaysInBillingCycle(false);

		// Have solar services.

		double solarLease = 0.0;
		double solarPowerPurchase = 0.0;

		if (location.solarServiceCost != null) {
			if (location.solarServiceCost.name.equals("lease")) {
				solarLease = location.solarServiceCost.score;
			}
			if (location.solarServiceCost.name.equals("powerPurchase")) {
				solarPowerPurchase = location.solarServiceCost.score;
			}
		}

		// Are we net metering?

		boolean solarBilling = false;
		if (location.solarBilling != null) {
			if (!(location.solarBilling.name.equals("netMetering"))) {
				solarBilling = true;
			}
		}

		// Get solar incentive.

		double solarIncentive = 0.0;
		if (location.solarIncentive != null) {
			solarIncentive = location.solarIncentive;
		}
		// This list will be populated if this is the first cycle, or if >24h have elapsed.  We
		// will always have a forecast list of at least one element.

		ArrayList<PricedConsumptionSummary> workingPricedConsumptionSummary = new ArrayList<PricedConsumptionSummary>();

		// This is the active start time.

		long holdStart = -1;

		// We will also track our charges and credits.

		double holdCreditAcct = -solarLease;
		double holdSolarPurchaseAcct = 0.0;
		double holdExportedCreditAcct = 0.0;
		double holdSolarAcct = 0.0;
		double holdPrice = holdSolarAcct;
		double holdImportedPrice = 0.0;
		double lastCost = 0.0;
		double lastCostWithSolar = 0.0;
		// Consumption charges, starting from the fixed charge.
		double holdConsPrice = location.fixedCharge;
		double holdGrossConsPrice = 0.0;
		double holdGenCredit = 0.0;

		// Iterate through each of the provided summaries.

		for (int i = 0; i < consumptionSummary.length; ++i) {

			// Initialize our hold start when we enter a new hold period.

			if (holdStart == -1) {
				holdStart = consumptionSummary[i].start.getTime();
			}

			// Accumulate our consumption into the proper pricing tiers.

			double currPrice = getCurrentTouRate(consumptionSummary[i]);

			double currRate;

			if (solarBilling) {

				currRate = location.solarBilling.score;

			} else {

				currRate = currPrice;
			}

			// Calculate our energy charge for this solar cycle, and accumulate that charge into our
			// holdSolarPurchaseAcct.


			holdSolarPurchaseAcct += consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000;
			// Assigned, not accumulated: holdCreditAcct below adds each summary's incentive once.
			holdSolarAcct = consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;

			// Only accumulate costs if this summary starts at or after the previous period start.  Always create
			// blocks for workingPricedConsumptionSummary, even if it's before the start.

			Date previousCycle = getLastBillingDate();
			// Costs count only summaries that start at or after the cycle start, but holdStart and
			// the solar accumulators above still advance for earlier summaries.
			if (consumptionSummary[i].start.getTime() == previousCycle.getTime() || consumptionSummary[i].start.after(previousCycle)) {

				holdCreditAcct = holdCreditAcct + (-consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000) + holdSolarAcct;

				double brConsEnergy;

				if (solarBilling) {

					brConsEnergy = consumptionSummary[i].consumptionEnergy;

				} else {

					brConsEnergy = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);
				}

				holdConsPrice += brConsEnergy / 3600 / 1000 * currPrice;

				double brGenEnergy;

				if (solarBilling) {

					brGenEnergy = consumptionSummary[i].generationEnergy;

				} else {

					brGenEnergy = 0.0;
				}

				holdGenCredit += brGenEnergy / 3600 / 1000 * currRate;
				holdGrossConsPrice += consumptionSummary[i].consumptionEnergy / 3600 / 1000 * currPrice;

                double holdImported = 0;
				if (solarBilling) {

					holdImported += consumptionSummary[i].importedEnergy;
				}
                double holdExported = 0;
                if (solarBilling) {

                    holdExported += consumptionSummary[i].exportedEnergy;
                }
				holdPrice += consumptionSummary[i].consumptionEnergy / 3600 / 1000 * currPrice;
                holdImportedPrice += consumptionSummary[i].importedEnergy / 3600 / 1000 * currPrice;
                holdExportedCreditAcct += consumptionSummary[i].exportedEnergy * currRate / 3600 / 1000;
			}

			// See if we should create a new block in our consumptionSummaries array.

			if (consumptionSummary[i].end.getTime() - holdStart >= 86400000) {

				if (consumptionSummary[i].start.before(getLastBillingDate())) {
					holdStart = consumptionSummary[i].end.getTime();
					continue;
				}

				workingPricedConsumptionSummary.add(new PricedConsumptionSummary(consumptionSummary[i]));
				workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).start = new Date(holdStart);
				workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price = holdConsPrice - holdGenCredit - holdCreditAcct;
				double positivePriceCredit;
				if (solarBilling) {

					// If net metering, add the value of our credit to the price.

					positivePriceCredit = holdGenCredit * currRate;

				} else {

					// If not net metering, do not add credits to the price.

					positivePriceCredit = 0.0;
				}

				// Compute and apply our tax to this block.

				if (workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price > 0) {
					workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price =
							(workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price * (1 + (location.taxRate / 100.0))) + (positivePriceCredit * (location.taxRate / 100.0));
				}

				// Start the next hold period.

				holdStart = consumptionSummary[i].end.getTime();

				// No fixed charge is added here, unlike the flat/tiered path, because
				// holdConsPrice began at location.fixedCharge.
				lastCostWithSolar = computeCostWithSolar(location, workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price);

			} else if (getNextBillingDate().getTime() - consumptionSummary[i].end.getTime() <= 24 * billingCycleDays * 60 * 60 * 1000) {

				workingPricedConsumptionSummary.add(new PricedConsumptionSummary(consumptionSummary[i]));
				workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).start = new Date(holdStart);
				workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price = holdConsPrice - holdGenCredit - holdCreditAcct;
				double positivePriceCredit;
				if (solarBilling) {

					// If net metering, add the value of our credit to the price.

					positivePriceCredit = holdGenCredit * currRate;

				} else {

					// If not net metering, do not add credits to the price.

					positivePriceCredit = 0.0;
				}

				// Compute and apply our tax to this block.

				if (workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price > 0) {
					workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price =
							(workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price * (1 + (location.taxRate / 100.0))) + (positivePriceCredit * (location.taxRate / 100.0));
				}


				// Start the next hold period.

				holdStart = consumptionSummary[i].end.getTime();

				lastCostWithSolar = computeCostWithSolar(location, workingPricedConsumptionSummary.get(workingPricedConsumptionSummary.size()-1).price);
			}
		}

		lastCost = applyTax(holdGrossConsPrice + location.fixedCharge, location.taxRate);

		double savingsComplete = applyTax(holdImportedPrice + location.fixedCharge + holdSolarPurchaseAcct - holdExportedCreditAcct, location.taxRate);
		double savingsSol = applyTax(holdPrice + location.fixedCharge, location.taxRate);

		if (workingPricedConsumptionSummary.isEmpty()) {
			lastCostWithSolar = (location.fixedCharge + getSpreadOutSolarServiceCost(location));
			lastCostWithSolar = applyTax(lastCostWithSolar, location.taxRate);
		}

		if (solarBilling) {
			conGenSum.savedCost = savingsSol - savingsComplete;
		} else {
			conGenSum.savedCost = lastCost - lastCostWithSolar;
		}

		return calculateForecastCostsAndSetGraph(timeOfUse, consumptionSummary, workingPricedConsumptionSummary, conGenSum);
	}

	private static ConGenDataSummary calculateForecastCostsAndSetGraph(boolean timeOfUse, ConsumptionSummary[] consumptionSummary, ArrayList<PricedConsumptionSummary> workingPricedConsumptionSummary,	ConGenDataSummary conGenSum) {

		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location == null || location.billingType == null) {
			return null;
		}

		// Determine if there are solar services.

		double solarLease = 0.0;
		double solarPowerPurchase = 0.0;

		if (location.solarServiceCost != null) {
			if (location.solarServiceCost.name.equals("lease")) {
				solarLease = location.solarServiceCost.score;
			}
			if (location.solarServiceCost.name.equals("powerPurchase")) {
				solarPowerPurchase = location.solarServiceCost.score;
			}
		}

		// Determine if we are net metering, and what our solarCreditRate is.  If netMetering is
		// not then we will split up our exported and imported power.  Since the sensor knows
		// nothing about net metering, we will set the consumptionEnergy to (consumptionEnergy -
		// generationEnergy) if we are net metering.

		boolean solarBilling = false;
		double solarCreditRate = 0.0;

		if (location.solarBilling != null) {
			if (!(location.solarBilling.name.equals("netMetering"))) {
				solarBilling = true;
				solarCreditRate = location.solarBilling.score;
			}
		}

		// Get solar incentive.

		double solarIncentive = 0.0;
		if (location.solarIncentive != null) {
			solarIncentive = location.solarIncentive;
		}

		double brConsumed;
		double brGenerated;

		double holdGenCost = 0.0;

		double holdCreditAcct = 0.0;
		double holdSolarAcct = 0.0;
		double holdSolarPurchase = 0.0;
		double holdTotalGenerated = 0.0;
		double holdRecentIncentive = 0.0;
		double newPrice = holdSolarAcct;

		double holdChargePerDay = 0.0;
		double newPricePerDay = 0.0;

		double currRate = solarCreditRate;

		// Pull the last day off of consumptionSummary we'll need this.

		Date lastDay = consumptionSummary[consumptionSummary.length - 1].end;

		if (timeOfUse) {

			newPrice = location.fixedCharge;
		}

		int lastDayOffset = -1;
		int numDays = 0;
		for (int i = 0; i < consumptionSummary.length; ++i) {

			double currPrice = getCurrentTouRate(consumptionSummary[i]);

			if (solarBilling) {

				currRate = location.solarBilling.score;

			} else {

				currRate = currPrice;
			}

			Date previousCycle = getLastBillingDate();
			if (consumptionSummary[i].end.after(previousCycle)) {

				if (timeOfUse) {

					// Calculate our energy charge for this solar cycle, and accumulate that charge into our
					// holdCreditAcct.

					holdCreditAcct += -consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000;
					// This is assigned, not accumulated, so each summary adds only its own
					// incentive to holdCreditAcct.
					holdSolarAcct = consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;

					holdCreditAcct = holdCreditAcct + holdSolarAcct;

					if (solarBilling) {

						brConsumed = consumptionSummary[i].consumptionEnergy;

					} else {

						brConsumed = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);
					}

					newPrice += brConsumed / 3600 / 1000 * currPrice;

					if (solarBilling) {

						brGenerated = consumptionSummary[i].generationEnergy;

					} else {

						brGenerated = 0.0;
					}

					holdGenCost += brGenerated / 3600 / 1000 * currRate;

				} else {

					// flat or tiered billing types.

					holdCreditAcct += consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000;
					holdSolarAcct += consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;

					if (solarBilling) {

						brConsumed = consumptionSummary[i].consumptionEnergy;

					} else {

						brConsumed = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);

					}

					newPrice += brConsumed / 3600 / 1000;

					if (solarBilling) {

						brGenerated = consumptionSummary[i].generationEnergy;

					} else {

						brGenerated = 0.0;
					}

					holdGenCost += brGenerated / 3600 / 1000;
				}
			}

			// Accumulate the last week of data, counting the distinct days in it.
			if (Days.daysBetween(new DateTime(JallerioTime.localToSensor(consumptionSummary[i].end)), new DateTime(JallerioTime.localToSensor(lastDay))).getDays() < 7) {

				if (lastDayOffset != Days.daysBetween(new DateTime(JallerioTime.localToSensor(consumptionSummary[i].end)), new DateTime(JallerioTime.localToSensor(lastDay))).getDays()) {
					lastDayOffset = Days.daysBetween(new DateTime(JallerioTime.localToSensor(consumptionSummary[i].end)), new DateTime(JallerioTime.localToSensor(lastDay))).getDays();
					++numDays;
				}

				if (timeOfUse) {

					// Calculate our energy charge for this solar cycle, and accumulate that charge into our
					// holdChargePerDay.

					if (solarBilling) {

						brConsumed = consumptionSummary[i].consumptionEnergy;

					} else {

						brConsumed = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);

					}

					holdChargePerDay += brConsumed / 3600 / 1000 * getCurrentTouRate(consumptionSummary[i]);

					if (solarBilling) {

						brGenerated = consumptionSummary[i].generationEnergy;

					} else {

						brGenerated = 0;
					}

					holdTotalGenerated += brGenerated / 3600 / 1000 * currRate;
					holdRecentIncentive += consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;

					holdSolarPurchase += -consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000;

				} else {

					// flat or tiered billing types.


					if (solarBilling) {

						brConsumed = consumptionSummary[i].consumptionEnergy;

					} else {

						brConsumed = (consumptionSummary[i].consumptionEnergy - consumptionSummary[i].generationEnergy);
					}

					holdChargePerDay += brConsumed / 3600 / 1000;

					if (solarBilling) {

						brGenerated = consumptionSummary[i].generationEnergy;

					} else {

						brGenerated = 0.0;
					}

					holdTotalGenerated += brGenerated / 3600 / 1000;
					holdRecentIncentive += consumptionSummary[i].generationEnergy * solarIncentive / 3600 / 1000;
					holdSolarPurchase += consumptionSummary[i].generationEnergy * solarPowerPurchase / 3600 / 1000;
				}
			}
		}

		if (workingPricedConsumptionSummary.isEmpty()) {

			// This placeholder block at the last billing date guarantees the graph list is never
			// empty.
			PricedConsumptionSummary forecastedPriceConSummary = new PricedConsumptionSummary();
			forecastedPriceConSummary.start = getLastBillingDate();
			forecastedPriceConSummary.end = getLastBillingDate();
			if (timeOfUse) {

				forecastedPriceConSummary.price = newPrice - holdCreditAcct;

			} else {

				// The placeholder holds the fixed charge plus lease with tax, for example (10 + 5)
				// × 1.05 = 15.75.
				forecastedPriceConSummary.price = (location.fixedCharge + solarLease) * (1 + (location.taxRate / 100.0));
			}
			workingPricedConsumptionSummary.add(forecastedPriceConSummary);
		}

		long holdTotalDays = getDaysInBillingCycle(true);
		long holdTotalElapsedDays = getDaysInBillingCycle(false);

		// Project the last week's daily averages over the remaining days of the billing cycle.
		newPricePerDay = holdChargePerDay / numDays * (holdTotalDays - holdTotalElapsedDays);
		double holdSolarPerDay = holdTotalGenerated / numDays * (holdTotalDays - holdTotalElapsedDays);
		double holdSolarPurchasePerDay = holdSolarPurchase / numDays * (holdTotalDays - holdTotalElapsedDays);
		double holdSolarIncentive = holdRecentIncentive / numDays * (holdTotalDays - holdTotalElapsedDays);

		if (timeOfUse) {

			// For timeOfUse, newPrice already started from the fixed charge and is in money, so no
			// getCostPerKwh call is made here.
			newPricePerDay = newPricePerDay + newPrice - holdSolarPerDay - holdGenCost - holdSolarIncentive - holdSolarPurchasePerDay + solarLease - holdCreditAcct;

		} else {

			// For flat and tiered billing, newPrice and newPricePerDay are still kWh here. Adding
			// them before pricing applies the tiers to the whole cycle's projected total, and
			// passing 1 cycle adds the fixed charge once.
			newPricePerDay = getCostPerKwh(newPricePerDay + newPrice, 1) - (holdSolarPerDay + holdGenCost) * currRate + solarLease + (holdCreditAcct + holdSolarPurchasePerDay) - (holdSolarAcct + holdSolarIncentive);
		}
		if (newPricePerDay > 0) {
			newPricePerDay = newPricePerDay * (1 + (location.taxRate / 100.0));
		}
		conGenSum.forecastCost = newPricePerDay;
		conGenSum.forecastGraphSummary = workingPricedConsumptionSummary;

		return conGenSum;
	}


	/**
	 * Returns the Tou rate for a given summary.
	 *
	 * @param conSum
	 * @return
	 */
	private static double getCurrentTouRate(ConsumptionSummary conSum) {
		// The rate is chosen from the summary's start, converted to sensor time, so a summary
		// spanning a period change is priced entirely at its starting period.
		Date date = JallerioTime.localToSensor(conSum.start);

		Calendar summaryDate = Calendar.getInstance();
		summaryDate.setTime(date);
		int hourOfDay = summaryDate.get(Calendar.HOUR_OF_DAY);
		boolean isWeekend = (summaryDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				|| (summaryDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

		Location location = CurrentData.getLocation(Configs.sensorId);
		if (location != null && location.timeOfUsePricing != null
				&& location.timeOfUsePricing.pricingPeriods != null && location.timeOfUsePricing.pricingPeriods.length != 0) {

			boolean excludeWeekends = location.timeOfUsePricing.weekends == null || location.timeOfUsePricing.weekends.equals("excluded");
			TimeOfUsePricing.PricingPeriod[] sortedPricingPeriod = sortPricingPeriods(location.timeOfUsePricing.pricingPeriods);

			// Unlike getCurrentEnergyRate, a period matches here only when start <= hour < end, so
			// a period whose end is not after its start matches no hour. No match returns 0.
			for (int i = 0; i < sortedPricingPeriod.length; i++) {

				if (excludeWeekends && isWeekend) {
					if (sortedPricingPeriod[i].type.equals("offPeak")) {
						return sortedPricingPeriod[i].price;
					}
				} else if (hourOfDay >= sortedPricingPeriod[i].start && hourOfDay < sortedPricingPeriod[i].end) {
					return sortedPricingPeriod[i].price;
				}
			}
		}
		return 0;
	}

	/**
	 * @return 0 if no solar service costs, or if billing cycle has not yet started
	 */
	private static double getSpreadOutSolarServiceCost(Location location) {
		if (location != null && location.solarServiceCost != null) {
			long holdTotalDays = getDaysInBillingCycle(true);
			long holdTotalElapsedDays = getDaysInBillingCycle(false);
			// The service cost is prorated by elapsed days, whether it is a lease or a power
			// purchase. For example, 12 of 30 days with a score of 90 gives 36.
			return ((double) holdTotalElapsedDays / holdTotalDays) * location.solarServiceCost.score;
		} else {
			return 0.0;
		}
	}

	private static double computeCostWithSolar(Location location, double priceWithSolar) {
		if (location == null) {
			return 0.0;
		}
		double solarServiceCost = getSpreadOutSolarServiceCost(location);

		double solarLease = 0;
		if (null != location.solarServiceCost && location.solarServiceCost.name.equals("lease")) {
			solarLease = location.solarServiceCost.score;
		}
		if (priceWithSolar > 0) {
			// Tax is stripped from positive prices, the per-summary lease is swapped for the
			// prorated service cost, and tax is reapplied. For example, 21 at 5% becomes 20; 20 −
			// 5 + 3 = 18, which becomes 18.9.
			priceWithSolar = priceWithSolar / (1 + (location.taxRate / 100.0));
		}
		double result = priceWithSolar - solarLease + solarServiceCost;
		if (result > 0) {
			result = result * (1 + (location.taxRate / 100.0));
		}
		return result;
	}

	/*
	 * @return the number of days in the current billing cycle, or, if total is false, the number of
	 * days elapsed in it.
	 */
	private static long getDaysInBillingCycle(boolean total) {
		Date previousCycle = getLastBillingDate();
		Date currentCycle = getNextBillingDate();
		DateTime dtPreviousCycle = new DateTime(previousCycle);
		DateTime dtCurrentCycle = new DateTime(currentCycle);
		Date lastSensorMidnight = JallerioTime.getLastSensorMidnight(new Date());
		long holdTotalElapsedDays;
		long holdTotalDays;


		holdTotalDays = Days.daysBetween(dtPreviousCycle.toLocalDate(), dtCurrentCycle.toLocalDate()).getDays();
		// Elapsed days run only to the last sensor midnight, so the current day is not counted.
		// For a cycle starting on the 1st, at noon on the 13th this returns 12.
		holdTotalElapsedDays = Days.daysBetween(dtPreviousCycle.toLocalDate(), new DateTime(lastSensorMidnight).toLocalDate()).getDays();
		if (!total) {
			return holdTotalElapsedDays;
		} else {
			return holdTotalDays;
		}
	}

	/*
	 * Sort Pricing Periods in order of start time.
	 */
	public static TimeOfUsePricing.PricingPeriod[] sortPricingPeriods(TimeOfUsePricing.PricingPeriod[] pricingPeriods) {

		// The array is sorted in place and the same instance is returned. Arrays.sort with a
		// comparator is stable, so periods with equal starts keep their order.
		Arrays.sort(pricingPeriods, new Comparator<TimeOfUsePricing.PricingPeriod>() {
			@Override
			public int compare(TimeOfUsePricing.PricingPeriod lhs, TimeOfUsePricing.PricingPeriod rhs) {
				if (lhs.start > rhs.start) {
					return 1;
				} else if (rhs.start > lhs.start) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		return pricingPeriods;
	}

	/**
	 * If amount is positive, then returns (amount * (1 + taxRate / 100.0))
	 * otherwise returns amount (unmodified).
	 *
	 * @param amount - The amount.
	 * @param taxRate - The tax rate.
	 * @return - The amount with tax applied.
	 */
	private static double applyTax(double amount, double taxRate) {
		// Only positive amounts are taxed. For example, 100 at 5% becomes 105, while -20 stays
		// -20.
		return amount * (amount > 0 ? (1 + (taxRate / 100.0)) : 1);
	}
}
