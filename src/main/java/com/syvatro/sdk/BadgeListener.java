/*
 * Callbacks an app can register on the badge view, which fires them when the badge is shown, fails
 * to show, is clicked, or is redrawn after a click.
 */
package com.syvatro.sdk;

public interface BadgeListener {

	void onBadgeShown();

	void onBadgeFailedToBeShown();

	void onBadgeClick();

	void onReturnedToBadgeScreen();
}
