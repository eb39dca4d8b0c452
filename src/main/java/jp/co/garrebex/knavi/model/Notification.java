/*
 * Declares an empty Notification type with no fields or behavior.
 */
package jp.co.garrebex.knavi.model;

public class Notification {
}
