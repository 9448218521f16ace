/*
 * Sign-in services an app can report. The chosen constant's name is lowercased and sent as the
 * service field of a conversion event.
 */
package com.syvatro.sdk;

public enum LoginMethod {
		Email, Facebook, Twitter, Google, Instagram, LinkedIn, DropBox, Foursquare, Yahoo, Flickr
}
