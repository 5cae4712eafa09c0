package com.zendavio.inversbookingapp.tools;

/**
 * One prediction of the places autocomplete. The reference is needed to fetch the place's
 * position; toString gives the description, which the autocomplete list shows.
 */
public class PlacesQueryResult {

    private String description;
    private String reference;

    public PlacesQueryResult(String description, String reference) {
        this.description = description;
        this.reference = reference;
    }

    public String getTitle() {
        return description;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return description;
    }
}
