/*
 * Holds the fixed plan table as parallel arrays, where one index across NAMES, USD_PRICES and both
 * minute arrays describes one tier, and likewise across the AI arrays.
 */
package com.teltetec.app;

final class PlanCatalog {
    static final String[] NAMES = {"Free", "Plus", "Premium", "Ultimate"};
    static final String[] USD_PRICES = {"$0.00", "$4.99", "$7.99", "$12.99"};
    static final int[] TRANSCRIPTION_MINUTES = {0, 60, 150, 300};
    static final int[] RECORDING_MINUTES = {5, 60, 150, 300};
    /** Separate AI answering and assistance add-ons. */
    static final String[] AI_NAMES = {"AI Starter", "AI Plus", "AI Pro"};
    static final String[] AI_USD_PRICES = {"$9.99", "$19.99", "$39.99"};
    static final int[] AI_MINUTES = {15, 40, 90};

    private PlanCatalog() {
    }
}
