package com.lansanix.mypso.models;

import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * One answer to the "do you use your treatment" question: the rating value an answer item stores
 * (1 most of the time, 2 not every time, 3 no treatment) and the name the selection list shows.
 */
public class TakeMedicationTagModel extends TagModel {
    private final int ratingValue;

    public TakeMedicationTagModel(int ratingValue, String name) {
        super();
        this.ratingValue = ratingValue;
        setName(name);
    }

    public int getRatingValue() {
        return ratingValue;
    }
}
