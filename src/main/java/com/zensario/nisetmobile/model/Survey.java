package com.zensario.nisetmobile.model;

/**
 * One row of the results list: the first row of a survey, with its iv_id as text.
 */
public class Survey {

    private String date = null;
    private String labName = null;
    private String id = null;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLabName() {
        return labName;
    }

    public void setLabName(String labName) {
        this.labName = labName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
