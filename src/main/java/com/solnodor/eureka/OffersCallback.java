package com.solnodor.eureka;

import java.util.List;

/**
 * Class to implement when receiving an ArrayList of Offer objects
 * from an "offers" type request.
 * 
 */
public abstract class OffersCallback {
	/**
	 * Called with the offers or with an error; the type does not say whether both can be present.
	 */
	public abstract void onOffersReceived(List<Offer> offers,
			Exception error);
}
