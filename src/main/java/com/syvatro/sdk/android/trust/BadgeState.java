/*
 * Badge visibility state, cached in preferences and updated from the product query. Each constant
 * carries whether the badge view may draw.
 */
package com.syvatro.sdk.android.trust;

public enum BadgeState {
	
	/**
	 * The initial state before any answer arrives still allows drawing.
	 */
	NotAsked(true),
	
	DontShow(false),
	
	Show(true);
	
	private final boolean showBadge;
	
	private BadgeState(boolean showBadge){
		this.showBadge = showBadge;
	}
	
	public boolean showBadge(){
		return showBadge;
	}

}
