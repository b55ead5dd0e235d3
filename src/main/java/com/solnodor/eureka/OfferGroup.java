/*
 * Holds an offer group id and an ordered, mutable list of Offer objects, with lookups and removals
 * that scan the list linearly. Lookups by the int id or by the string offerId return the first
 * match, while removals drop every match. For Parcelable, writeToParcel writes the id then the
 * typed list, and the private Parcel constructor reads them back in that same order through
 * Offer.CREATOR.
 */
package com.solnodor.eureka;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Set of offers corresponding to Content Provider offer group ids
 * 
 */
public class OfferGroup implements Parcelable {
	private String mOfferGroupId;
	/**
	 * The list may be the caller's own (third constructor), and getOffers returns it directly, so
	 * changes made on either side are seen by both.
	 */
	private ArrayList<Offer> mOffers;
	
	public OfferGroup(String offerGroupId) {
		mOfferGroupId = offerGroupId;
		mOffers = new ArrayList<Offer>();
	}
	
	/**
	 * size only sets the initial capacity; the group still starts empty.
	 */
	public OfferGroup(String offerGroupId, int size) {
		mOfferGroupId = offerGroupId;
		mOffers = new ArrayList<Offer>(size);
	}
	
	/**
	 * Stores the given list itself, not a copy.
	 */
	public OfferGroup(String offerGroupId, ArrayList<Offer> offers){
		mOfferGroupId = offerGroupId;
		mOffers = offers;
	}
	
	public String getOfferGroupId() {
		return mOfferGroupId;
	}
	
	/**
	 * Replaces the list reference, with the same sharing as the list constructor.
	 */
	public void setOffers(String offerGroupId, ArrayList<Offer> offers) {
		mOffers = offers;
	}
	
	public ArrayList<Offer> getOffers(){
		return mOffers;
	}
	
	/**
	 * Use of this method is deprecated because Offers ids from different content providers can overlap.
	 * {@link #getOffer(int)} should be used instead.
	 * 
	 * @param offerId
	 */
	@Deprecated
	public Offer getOffer(String offerId) {
		// Returns the first offer whose offerId equals the argument, or null if none does; every
		// offer needs a non-null offerId, since equals is called on it.
		for(Offer o : mOffers) {
			if (o.getOfferId().equals(offerId)) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Same first-match scan, comparing the int id.
	 */
	public Offer getOffer(int offerId) {
		for(Offer o : mOffers) {
			if (o.getId() == offerId) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public Offer getOfferAt(int offerIndex) {
		return mOffers.get(offerIndex);
	}
	
	public void addOffer(Offer offer) {
		mOffers.add(offer);
	}
	
	public void addOfferOnTop(Offer offer) {
		// Inserts at index 0 and shifts the existing offers down, so getTopOffer returns this
		// offer next.
		mOffers.add(0, offer);
	}
	
	public void removeOfferAt(int offerIndex) {
		mOffers.remove(offerIndex);
	}
	
	/**
	 * Use of this method is deprecated because Offers ids from different content providers can overlap.
	 * {@link #removeOffer(int)} should be used instead.
	 * @param offerId
	 */
	@Deprecated
	public void removeOffer(String offerId) {
		// The iterator's remove lets every matching offer be deleted during the scan without a
		// ConcurrentModificationException.
		Iterator<Offer> i = mOffers.iterator();
		while (i.hasNext()) {
			Offer o = i.next();
			if (o.getOfferId().equals(offerId)) i.remove();
		}
	}
	
	public void removeOffer(int offerId) {
		Iterator<Offer> i = mOffers.iterator();
		while (i.hasNext()) {
			Offer o = i.next();
			if (o.getId() == offerId) i.remove();
		}
	}
	
	public Offer getTopOffer() {
		// Throws IndexOutOfBoundsException when the group is empty.
		return mOffers.get(0);
	}
	
	public int size() {
		return mOffers.size();
	}
	
	/**
	 * Matches on the string offerId, not on the int id used by getOffer(int).
	 */
	public boolean contains(String key) {
		for (Offer o : mOffers) {
			if (o.getOfferId().equals(key)) return true;
		}
		return false;
	}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The write order must match the read order in the Parcel constructor.
			out.writeString(getOfferGroupId());
			out.writeTypedList(getOffers());
		}

		public static final Parcelable.Creator<OfferGroup> CREATOR = new Parcelable.Creator<OfferGroup>() {
		    public OfferGroup createFromParcel(Parcel in) {
		        return new OfferGroup(in);
		    }
	
		    public OfferGroup[] newArray(int size) {
		        return new OfferGroup[size];
		    }
		};
	
		private OfferGroup(Parcel in) {
			mOfferGroupId = in.readString();
			mOffers = new ArrayList<Offer>();
			// Fills a fresh list, rebuilding each element with Offer.CREATOR.
			in.readTypedList(mOffers, Offer.CREATOR);
		}

}
