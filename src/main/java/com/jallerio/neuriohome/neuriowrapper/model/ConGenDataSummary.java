/*
 * Plain holder of period totals for consumption, generation, import and export, a solar
 * percentage, saved and forecast costs, and the forecast graph's priced entries. Unlike its
 * sibling models it is not Serializable.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import com.jallerio.neuriohome.customComponents.ForecastGraph;

import java.util.ArrayList;

public class ConGenDataSummary {
    public double consumptionSum;
    public double generationSum;
    public double importedSum;
    public double exportedSum;
    public double solarPercentage;
    public double savedCost;
    public double forecastCost;
    public ArrayList<ForecastGraph.PricedConsumptionSummary> forecastGraphSummary;

    public ConGenDataSummary() {

    }

    /**
     * Arguments map one to one onto the fields; the list is stored by reference, so later changes
     * by the caller show through.
     */
    public ConGenDataSummary(double consumptionSum, double generationSum,
                             double importedSum, double exportedSum,
                             double solarPercentage, double savedCost, double forecastCost,
                             ArrayList<ForecastGraph.PricedConsumptionSummary> forecastGraphSummary) {
        this.consumptionSum = consumptionSum;
        this.generationSum = generationSum;
        this.importedSum = importedSum;
        this.exportedSum = exportedSum;
        this.solarPercentage = solarPercentage;
        this.savedCost = savedCost;
        this.forecastCost = forecastCost;
        this.forecastGraphSummary = forecastGraphSummary;
    }
}
