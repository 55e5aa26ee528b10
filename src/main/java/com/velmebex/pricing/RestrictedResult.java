/*
 * Holds the outcome of a restricted-delivery lookup: whether a rule applies and which Restricted
 * entry matched, as filled by RateHelper.getRestrictedWithOutWeight. code and ratio are further
 * holders that this lookup does not set.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.Restricted;

public class RestrictedResult {
	/**
	 * Boxed, so it stays null until a setter runs; getRestrictedWithOutWeight sets it on every
	 * path.
	 */
	private Boolean restrictedEnabled;
	private Integer code;
	private Integer ratio;

	private Restricted restricted;

	public Integer getCode() {
		return code;
	}

	public Integer getRatio() {
		return ratio;
	}

	public Restricted getRestricted() {
		return restricted;
	}

	public Boolean getRestrictedEnabled() {
		return restrictedEnabled;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public void setRatio(Integer ratio) {
		this.ratio = ratio;
	}

	public void setRestricted(Restricted restricted) {
		this.restricted = restricted;
	}

	public void setRestrictedEnabled(Boolean restrictedEnabled) {
		this.restrictedEnabled = restrictedEnabled;
	}

}
