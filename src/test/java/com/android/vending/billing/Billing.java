package com.android.vending.billing;

/** Test code only: makes the Play Store billing stand-in pay. */
public final class Billing {

    private Billing() {
    }

    /** The next purchase flow succeeds (and the purchase is then owned). */
    public static void payNextPurchase() {
        InAppBillingService.nextPurchasePaid = true;
    }

    /** Back to the stand-in's own state: unpaid, nothing owned. */
    public static void reset() {
        InAppBillingService.nextPurchasePaid = false;
        InAppBillingService.purchases.clear();
    }
}
