/*
 * Declares a contract for supplying a screen name and an optional extra-info string for analytics.
 */
package jp.co.garrebex.knavi.screen.analytics;

public interface AnalyticsEnabled {
  String getAnalyticsScreenName();

  String getAnalyticsOtherInfo();
}
