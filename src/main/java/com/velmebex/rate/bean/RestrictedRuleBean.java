/*
 * Groups an on/off switch with a list of Restricted entries and a list of RestrictedMessage
 * entries. The setters keep the given list references without copying or checking them.
 */
package com.velmebex.rate.bean;

import java.util.List;

public class RestrictedRuleBean {

    //Member variables
    private Boolean switchEnabled;
    /**
     * Declared without private, so classes in this package can read or replace the list directly
     * as well as through the accessors.
     */
    List<Restricted> restrictedList;
    private List<RestrictedMessage> restrictedMessage;

    //Getters
    public List<Restricted> getRestrictedList() {
        return restrictedList;
    }

    public List<RestrictedMessage> getRestrictedMessage() {
        return restrictedMessage;
    }

    public Boolean getSwitchEnabled() {
        return switchEnabled;
    }

    //Setters
    public void setRestrictedList(List<Restricted> restrictedList) {
        this.restrictedList = restrictedList;
    }

    public void setRestrictedMessage(List<RestrictedMessage> restrictedMessage) {
        this.restrictedMessage = restrictedMessage;
    }

    public void setSwitchEnabled(Boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
    }
}
