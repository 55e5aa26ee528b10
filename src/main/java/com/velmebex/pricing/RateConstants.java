/*
 * Shared constants, implicitly public, static and final because they sit in an interface, usable
 * by any class that names or implements it. Many entries are aliases that chain back to a few
 * literals. For example, HIGH leads to DEFAULT_HIGH_CAP, DEFAULT_HIGH_THRESHOLD, TWO_RATE and TWO,
 * which is 2.
 */
package com.velmebex.pricing;

import java.util.Arrays;
import java.util.List;

public interface RateConstants {
    String DEFAULT_ZONE_CODE = "TH00";
    int AMOUNT_CAP = 5000;
    int AMOUNT_THRESHOLD_LOW = 1500;
    int AMOUNT_THRESHOLD_HIGH = 2000;
    String RU_USER_KEY = "ps_ru_user";
    String MATERIAL_RULE_KEY = "ps_wrs_material";
    String WRS_0808_RULE_KEY = "ps_wrs_0808";
    String STORE_MARKET_MATERIAL_KEY = "ps_store_market_material";
    String AGENT_THAILAND_EMS_KEY = "ps_agent_thailand_ems";
    String FORCE_STORE_PRICE_KEY = "ps_force_store_price";
    String KA_DISCOUNT_LIMIT_KEY = "ps_ka_discount_limit";
    String RU_DISCOUNT_LIMIT_KEY = "ps_ru_discount_limit";
    String KA_EU_KEY = "ps_ka_eu";
    String KA_RE_KEY = "ps_ka_re";
    String SP_KEY = "ps_sp";
    /**
     * DEFAULT_NO_LIMIT copies this, so both are 999.
     */
    Integer NO_LIMIT = 999;
    Integer ZERO_VALUE = 0;
    Integer ONE_VALUE = 1;
    /**
     * Initializers here use only earlier names, and naming a later constant by simple name fails
     * to compile, so reordering must keep each alias below its source.
     */
    Integer DEFAULT_NO_LIMIT = NO_LIMIT;
    Integer CATEGORY_44 = 44;
    Integer CATEGORY_99 = 99;
    Integer PERCENT_100 = 100;
    Integer SIX = 6;
    Integer THOUSAND = 1000;
    Integer DEFAULT_ZERO = ZERO_VALUE;
    Integer DEFAULT_ONE = ONE_VALUE;
    Integer TWO = 2;
    Integer THREE = 3;
    Integer FOUR = 4;
    Integer ZERO_RATE = DEFAULT_ZERO;
    Integer ONE_RATE = DEFAULT_ONE;
    Integer TWO_RATE = TWO;
    Integer DEFAULT_LOW_THRESHOLD = ONE_RATE;
    Integer DEFAULT_HIGH_THRESHOLD = TWO_RATE;
    Integer TEN = 10;
    Integer DEFAULT_PERCENT = PERCENT_100;
    Integer DEFAULT_THOUSAND = THOUSAND;
    Integer TEN_THOUSAND = 10000;
    Integer DEFAULT_ZERO_FEE = ZERO_RATE;
    Integer DEFAULT_LOW = DEFAULT_LOW_THRESHOLD;
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException, while set would change the one shared list for every user.
     */
    List<String> SPECIAL_ZONE_CODES = Arrays.asList("TH75", "TH76", "TH77");
    /**
     * The first element is DEFAULT_ZONE_CODE, so changing that string changes this list too.
     */
    List<String> DEFAULT_ZONE_CODES = Arrays.asList(DEFAULT_ZONE_CODE, "TH01", "TH02", "TH03", "TH04");
    Integer DEFAULT_LOW_CAP = DEFAULT_LOW;
    Integer DEFAULT_HIGH_CAP = DEFAULT_HIGH_THRESHOLD;
    /**
     * Traces to 1 through DEFAULT_LOW_CAP, DEFAULT_LOW, DEFAULT_LOW_THRESHOLD, ONE_RATE,
     * DEFAULT_ONE and ONE_VALUE.
     */
    Integer DEFAULT_CAP_CODE = DEFAULT_LOW_CAP;
    Integer DEFAULT_CATEGORY_CODE = DEFAULT_HIGH_CAP;
    Integer THREE_CODE = THREE;
    Integer FOUR_CODE = FOUR;
    Integer FIVE = 5;
    Integer SIX_CODE = SIX;
    Integer SEVEN = 7;
    Integer EIGHT = 8;
    Integer NINE = 9;
    Integer TEN_CODE = TEN;
    /**
     * ONE is 1 through DEFAULT_ONE and ONE_VALUE.
     */
    Integer ONE = DEFAULT_ONE;
    Integer TWO_CODE = TWO;
    /** The speed (express freight) category of ParcelRateInput.expressCategory. */
    Integer HIGH = DEFAULT_HIGH_CAP;
}
