package com.nortatro.blueprint;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Keeps float samples with System.nanoTime() stamps and discards those older than the interval.
 * Samples stay in time order because they are only appended.
 */
public class IntervalAverager {

    //region unit conversions
    public static final long SECONDS_TO_NANOS = (long) 1e9;// = 1000000000;
    public static final long MS_TO_NANOS = SECONDS_TO_NANOS / 1000;// = 1000000;
    //endregion

    //region private members
    private final long intervalNanos;
    private final ArrayList<Value> values = new ArrayList<>();
    private final Interpolator weightInterpolator;
    //endregion

    //region constructor: weight interpolator optional
    /**
     *
     * @param intervalSeconds
     * @param weightInterpolator interpolator to weight values. will be executed over a domain
     *                           of [0.0f, 1.0f]. null for unweighted average.
     *                           use {@link android.view.animation.AccelerateInterpolator} ,
     *                           {@link com.nortatro.blueprint.interpolators.ExponentialInterpolator}, or
     *                           {@link android.support.v4.view.animation.FastOutLinearInInterpolator}
     */
    public IntervalAverager(double intervalSeconds, Interpolator weightInterpolator) {
        if (intervalSeconds <= 0) { throw new IllegalArgumentException();}

        if (weightInterpolator == null) {
            // A null interpolator gives every sample weight 1, so averages become plain means.
            weightInterpolator = new Interpolator() { public float getInterpolation(float input) { return 1.0f; }};
        }

        // For example, 0.5 seconds becomes 500,000,000 ns.
        this.intervalNanos = ((long) (SECONDS_TO_NANOS * intervalSeconds));
        this.weightInterpolator = weightInterpolator;
    }
    //endregion

    //region public functions
    /**
     * Removes all samples.
     */
    public void reset() {
        values.clear();
    }

    /**
     * @returns the number of non-expired values.
     */
    public int size() {
        killOldValues(System.nanoTime());
        return values.size();
    }

    /**
     *
     * @return average betwen times of vals added in the interval, in millis.
     */
    public long averageIntervalMs() {
        // Expired samples are not pruned here or in the velocity methods, so results cover samples
        // kept since the last prune.
        if (values.size() < 2) {
            return 0;
        }
        double avg = 0d;
        double steps = 0d;
        for (int i = 0; i < values.size() - 1; ++i) {
            Value v0 = values.get(i);
            Value v1 = values.get(i + 1);
            // Long division truncates each gap to whole milliseconds before averaging. For
            // example, 1,999,999 ns counts as 1 ms.
            avg += (v1.nano - v0.nano) / MS_TO_NANOS;
            ++steps;
        }

        avg /= steps;

        return Math.round(avg);
    }

    /**
     * Attempts to determine velocity by comparing initial and final values over their interval.
     * @param nanoConversion number of nanoseconds per time unit of the result (also sets base units)
     * @param valFactor not important for conversion, can be used to convert from slice
     *                  units to pixel units, for instance, or left 0
     * @return the overall value change per (units specified by nanoConversion)
     */
    public double velocity( long nanoConversion, float valFactor ) {
        if (values.size() < 2) {
            return 0d;
        }

        // A non-positive conversion means per nanosecond. A valFactor of 0 is treated as 1.
        if (nanoConversion <= 0) { nanoConversion = 1; }
        if (valFactor == 0f) { valFactor = 1f;}

        Value v0 = values.get(0);
        Value v1 = values.get(values.size() - 1);

        // compute velocity
        double vel = valFactor * (v1.value - v0.value);
        // For example, a value going from 10 to 40 over 500,000,000 ns, with SECONDS_TO_NANOS,
        // gives 30 / 0.5 = 60 per second.
        vel /= ((double) (v1.nano - v0.nano)) / nanoConversion;

        return vel;
    }

    /**
     *  Computes the average velocity between consecutive samples.
     * @param nanoConversion number of nanoseconds per time unit of the result (also sets base units)
     * @param valFactor not important for conversion, can be used to convert from slice
     *                  units to pixel units, for instance, or left 0
     * @return average velocity, or 0 if < 2 values
     */
    public double averageVelocity(long nanoConversion, float valFactor) {
        if (values.size() < 2) {
            return 0d;
        }

        if (nanoConversion <= 0) { nanoConversion = 1; }
        if (valFactor == 0f) { valFactor = 1f;}


        double vel = 0d, curVel;
        int velCount = 0;
        for (int i = 0; i < values.size() - 1; ++i) {
            Value v0 = values.get(i);
            Value v1 = values.get(i + 1);
            curVel = valFactor * (v1.value - v0.value);
            curVel /= ( ((double) (v1.nano - v0.nano)) / nanoConversion );
            vel += curVel;
            ++velCount;
        }

        vel /= velCount;

        return vel;
    }

    public double averageWeightedVelocity(long nanoConversion, float valFactor) {
        if (values.size() < 2) {
            return 0d;
        }

        if (nanoConversion <= 0) { nanoConversion = 1; }
        if (valFactor == 0f) { valFactor = 1f;}

        double denominator = 0d;
        double vel = 0d, curVel, weight;
        for (int i = 0; i < values.size() - 1; ++i) {
            Value v0 = values.get(i);
            Value v1 = values.get(i + 1);
            // Gap i is weighted at (i + 1) / (size - 1). With 4 samples, the three gaps use
            // f(1/3), f(2/3) and f(1), so the newest gap gets f(1).
            weight = weightInterpolator.getInterpolation( ((float) (i + 1) / (values.size() - 1))  );
            curVel = valFactor * (v1.value - v0.value);
            curVel /= ( ((double) (v1.nano - v0.nano)) / nanoConversion );
            vel += (curVel * weight);
            denominator += weight;
        }

        vel /= denominator;

        return vel;
    }

    /**
     * Prunes before appending, so the returned average needs no second prune.
     */
    public float addValue(float value) {
        final long nano = System.nanoTime();
        killOldValues(nano);
        values.add(new Value(value, nano));
        return getAverage(false);
    }

    public float getAverage() {
        return getAverage(true);
    }

    /**
     * Optionally kills old values first, so that size will be accurate.
     * @return the weighted average of the values
     */
    private float getAverage(boolean killOldValues) {

        if (killOldValues) {
            killOldValues(System.nanoTime());
        }

        if (values.isEmpty()) return 0f;

        float sum = 0f;
        float total = 0f;
        float weight;
        final float max = values.size();
        for (int index = 0; index < values.size(); ++index) {
            Value v = values.get(index);
            // Sample index is weighted at (index + 1) / size. With 4 samples, the weights are
            // f(0.25), f(0.5), f(0.75) and f(1.0).
            weight = weightInterpolator.getInterpolation((index + 1) / max);
            sum += (v.value * weight);
            total += weight;
        }

        return sum / total;
    }
    //endregion

    //region private functions

    private void killOldValues(long threshNano) {
        threshNano -= intervalNanos;
        if (!values.isEmpty()) {
            // Keeps samples with nano >= now - interval. Because samples are time ordered, pruning
            // stops at the first sample that is still inside the window.
            while (!values.isEmpty() && values.get(0).nano < threshNano) {
                values.remove(0);
            }
        }
    }
    //endregion

    private static class Value {

        //region private members
        final float value;
        final long nano;
        //endregion

        //region constructor
        Value(float value, long nano) {
            this.value = value;
            this.nano = nano;
        }
        //endregion
    }
}
