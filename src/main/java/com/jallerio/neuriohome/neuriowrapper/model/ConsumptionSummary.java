/*
 * Serializable energy totals for a span (consumption, generation, import, export) with value-based
 * equality and a copy constructor that makes new Date objects.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class ConsumptionSummary implements Serializable {

    public double consumptionEnergy = 0;
    public double generationEnergy = 0;
    public double importedEnergy = 0;
    public double exportedEnergy = 0;

    public Date start = null;
    public Date end = null;

    public ConsumptionSummary() {
    }

    /**
     * A null source leaves every energy at zero and both dates null.
     */
    public ConsumptionSummary(ConsumptionSummary cons) {
        set(cons);
    }

    /**
     * Energies must match exactly with ==; dates match when both are null or hold the same
     * millisecond, so separate but equal Date objects still count as equal.
     */
    public boolean equals(Object other) {
        ConsumptionSummary cons = (ConsumptionSummary)other;
        return generationEnergy == cons.generationEnergy &&
                consumptionEnergy == cons.consumptionEnergy &&
                importedEnergy == cons.importedEnergy &&
                exportedEnergy == cons.exportedEnergy &&
                ((start == null && cons.start == null) ||
                            (start != null && cons.start != null &&
                            start.getTime() == cons.start.getTime())) &&
                ((end == null && cons.end == null) ||
                            (end != null && cons.end != null &&
                            end.getTime() == cons.end.getTime()));
    }

    /**
     * New Date objects keep later edits to the source's dates from reaching this copy.
     */
    private void set(ConsumptionSummary cons) {
        if(cons == null) return;

        this.generationEnergy = cons.generationEnergy;
        this.consumptionEnergy = cons.consumptionEnergy;
        this.importedEnergy = cons.importedEnergy;
        this.exportedEnergy = cons.exportedEnergy;
        this.start = cons.start != null ? new Date(cons.start.getTime()) : null;
        this.end = cons.end != null ? new Date(cons.end.getTime()) : null;
    }
}
