// Stand-in for Chartboost's data-use consent base (com.chartboost.sdk.privacy.model.DataUseConsent).
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
}
