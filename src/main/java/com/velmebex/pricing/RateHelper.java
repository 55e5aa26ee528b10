/*
 * Static rating helpers for the pricing code. They decide whether an address is upcountry from a
 * postal-code table plus city and district include or exclude lists, and test a parcel weight
 * against a discount band. They also pick a restricted-delivery rule for an address and pair
 * material categories with prices. They turn JSON text into DiscountLimit, ParcelPriceRule,
 * RestrictedRuleBean and upcountry postal-code lists, and back again. No method writes to a static
 * field. When no table is supplied, the upcountry lookup falls back to the
 * UpcountryPostalCodeRegistry list chosen by item code.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.AddedWeightPriceRuleBean;
import com.velmebex.rate.bean.DiscountLimit;
import com.velmebex.rate.bean.ParcelPriceRule;
import com.velmebex.rate.bean.ParcelPriceRuleBean;
import com.velmebex.rate.bean.ParcelPriceSpecialRuleBean;
import com.velmebex.rate.bean.Restricted;
import com.velmebex.rate.bean.RestrictedRuleBean;
import com.velmebex.rate.bean.UpcountryPostalCode;
import com.velmebex.rate.json.JSONArray;
import com.velmebex.rate.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小工具集合
 */
public class RateHelper {

	
	public final static String DISTRICT_TYPE = "DISTRICT";
	public final static String CITY_TYPE = "CITY";
	public final static String ALONE_TYPE = "ALONE";

	public static final List<String> RESTRICTED_POSTAL_CODES = Arrays.asList(
			"50350", "50110", "50280", "52180", "57180", "57310", "58120", "58140",
			"58150", "23170", "82160", "71180", "71240", "84280", "84360", "95110",
			"96150", "96160", "96190", "96210", "55220", "63170", "67260"
		);
	
	// EMS同省判断用的省份代码
	private static final List<String> EMS_PROVINCE_CODES = Arrays.asList("TH01", "TH02", "TH03", "TH04");

	public static final List<String> UPCOUNTRY_POSTAL_CODES = Arrays.asList(
				"20120", "23000", "23170", "38000", "38220", "42170", "42180", "42240", "50240", "50250", 
				"50260", "50270", "50310", "50350", "51110", "51160", "52160", "52180", "55130", "55160", 
				"55220", "56160", "57170", "57180", "57310", "57340", "58000", "58110", "58120", "58130", 
				"58140", "58150", "60150", "63170", "67130", "67160", "67170", "67260", "71180", "71240", 
				"81150", "82150", "82160", "84280", "84360", "94000", "94110", "94120", "94130", "94140", 
				"94150", "94160", "94170", "94180", "94220", "94230", "95000", "95110", "95120", "95130", 
				"95140", "95150", "96000", "96110", "96120", "96130", "96140", "96150", "96160", "96170", 
				"96180", "96190", "96210", "96220"
	);
	
	public static DiscountLimit DEFAULT_DISCOUNT_LIMIT = new DiscountLimit(null, 5000, 3000, null);

	public static final Integer ZERO = Integer.valueOf(0);

	public static final Integer ONE = Integer.valueOf(1);

	public static final Integer TWO = Integer.valueOf(2);

	public static final Integer FIVE = Integer.valueOf(5);

	/**
	 * The alias constants point at the same Integer objects as ZERO, ONE and TWO, so they compare
	 * equal to them in every case.
	 */
	public static final Integer TWO_ALIAS = TWO;

	public static final Integer THREE = Integer.valueOf(3);

	public static final Integer ZERO_ALIAS = ZERO;

	public static final Integer ONE_ALIAS = ONE;

	public static final Integer TWO_ALIAS_LINK = TWO_ALIAS;

	/**
	 * Only null and the empty string count as missing; a string of spaces counts as text.
	 */
	private static boolean hasText(String str) {
		return str != null && !"".equals(str);
	}

	/**
	 * 判断是否偏远地区
	 */
	public static UpcountryInfo getUpcountryResult(Integer itemCode, String cityCode, String districtCode,
			String postalCode, List<UpcountryPostalCode> upcountryPostalCodes) {
		
		UpcountryInfo upcountryInfo = new UpcountryInfo();
		// A null or empty table falls back to a registry list picked by item code. 1 selects the
		// central list, 2 the regional list, and any other value, null included, the default list.
		if (upcountryPostalCodes == null || upcountryPostalCodes.isEmpty()) {
			if (ONE_ALIAS.equals(itemCode)) {
				upcountryPostalCodes = UpcountryPostalCodeRegistry.postalCodesCentral;
			} else if (TWO_ALIAS_LINK.equals(itemCode)) {
				upcountryPostalCodes = UpcountryPostalCodeRegistry.postalCodesRegional;
			} else {
				upcountryPostalCodes = UpcountryPostalCodeRegistry.postalCodesDefault;
			}
		}

		// The matched entry is stored even when the city or district rules below decide the
		// address is not upcountry.
		UpcountryPostalCode upcountryPostalCode = findUpcountryPostalCode(postalCode, upcountryPostalCodes);
		upcountryInfo.setUpcountryPostalCode(upcountryPostalCode);
		boolean isUpcountry = false;
		// With a non-empty include list, the address is upcountry only if its city or district
		// code is listed. Otherwise a non-empty exclude list makes it upcountry unless one of them
		// is listed, and with both lists empty the postal code alone decides. For example, an
		// entry with includeCityCode [C1] and city C2, district D9 gives false, and no postal
		// match at all also gives false.
		if (upcountryPostalCode != null) {
			List<String> includeCityCode = upcountryPostalCode.getIncludeCityCode();
			if (includeCityCode != null && !includeCityCode.isEmpty()) {
				if (includeCityCode.contains(cityCode) || includeCityCode.contains(districtCode)) {
					isUpcountry = true;
				}
			} else {
				List<String> excludeCityCode = upcountryPostalCode.getExcludeCityCode();
				if (excludeCityCode != null && !excludeCityCode.isEmpty()) {
					if (!(excludeCityCode.contains(cityCode) || excludeCityCode.contains(districtCode))) {
						isUpcountry = true;
					}
				} else {
					isUpcountry = true;
				}
			}
		}
		upcountryInfo.setUpcountry(isUpcountry);
		return upcountryInfo;
	}

	public static UpcountryInfo getUpcountryResult(Integer itemCode, String cityCode, String districtCode,
			String postalCode) {
		// Picks the registry list by item code the same way the fallback in the five-argument
		// overload does, so the result equals calling that overload with a null table.
		if (ONE_ALIAS.equals(itemCode)) {
			return getUpcountryResult(itemCode, cityCode, districtCode, 
					postalCode, UpcountryPostalCodeRegistry.postalCodesCentral);
		} else if (TWO_ALIAS_LINK.equals(itemCode)) {
			return getUpcountryResult(itemCode, cityCode, districtCode,  
					postalCode, UpcountryPostalCodeRegistry.postalCodesRegional);
		} else {
			return getUpcountryResult(itemCode, cityCode, districtCode, 
					postalCode, UpcountryPostalCodeRegistry.postalCodesDefault);
		}
	}

	/**
	 * 按邮编查找偏远邮编配置。
	 * 
	 * @param postalCode            postal code
	 */
	private static UpcountryPostalCode findUpcountryPostalCode(String postalCode,
			List<UpcountryPostalCode> upcountryPostalCodes) {
		UpcountryPostalCode result = null;
		// A null postal code returns null without scanning. Otherwise the first entry whose code
		// equals it wins, so the table must be non-null and each entry needs a non-null code.
		if (postalCode != null) {
			for (UpcountryPostalCode item : upcountryPostalCodes) {
				if (item.getCode().equals(postalCode)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 判断是否符合折扣率规则。
	 */
	public static boolean discount(Integer totalWeight, boolean isInProvince, DiscountLimit discountLimit) {

		// A null limit applies no band, so the discount stays enabled.
		boolean discountEnabled = true;
		if (discountLimit != null) {

			if (isInProvince) {
				// Each side has an exclusive lower bound and an inclusive upper bound, where null
				// or 0 means no bound. With lower 1000 and upper 5000, weights 1000 and 5001 give
				// false while 1001 and 5000 give true. A null totalWeight is unboxed and throws as
				// soon as a set bound is compared.
				boolean cond1 = discountLimit.getInProvinceLessWeight() == null
						|| discountLimit.getInProvinceLessWeight() == 0
						|| totalWeight > discountLimit.getInProvinceLessWeight();
				if (cond1 && (discountLimit.getInProvinceMoreWeight() != null
						&& discountLimit.getInProvinceMoreWeight() != 0)) {
					discountEnabled = totalWeight <= discountLimit.getInProvinceMoreWeight();
				} else {
					discountEnabled = cond1;
				}
			} else {
				// Same band test, using the out-of-province bounds.
				boolean cond2 = discountLimit.getOutProvinceLessWeight() == null
						|| discountLimit.getOutProvinceLessWeight() == 0
						|| totalWeight > discountLimit.getOutProvinceLessWeight();
				if (cond2 && (discountLimit.getOutProvinceMoreWeight() != null
						&& discountLimit.getOutProvinceMoreWeight() != 0)) {
					discountEnabled = totalWeight <= discountLimit.getOutProvinceMoreWeight();
				} else {
					discountEnabled = cond2;
				}
			}

		}

		return discountEnabled;
	}

	/**
	 * 获取计算材料价格表。
	 */
	public static Map<Integer, Integer> getMaterialPrices() {
		// Pairs the two lists by index, so the price list must be at least as long as the category
		// list. A repeated category keeps its last price.
		Map<Integer, Integer> priceMap = new HashMap<>();
		List<Integer> itemCodeList = MaterialAmountCalculator.getMaterialCategoryList();
		List<Integer> priceList = MaterialAmountCalculator.getMaterialPrice();
		for (int i = 0; i < itemCodeList.size(); i++) {
			priceMap.put(itemCodeList.get(i), priceList.get(i));
		}
		return priceMap;
	}

	/**
	 * 按地址查找限寄规则，同等条件下取最大重量最小的一条。
	 */
	public static RestrictedResult getRestrictedWithOutWeight(String cityCode, String districtCode, String postalCode,
			List<Restricted> restrictedList) {
		RestrictedResult result = new RestrictedResult();
		if (restrictedList != null && !restrictedList.isEmpty()) {
			Restricted restricted = null;
			// The tier is chosen by which address parts are present. When city, district and
			// postal code are all given, the first entry matching district and postal code wins
			// and the city is not compared. In that case there is no fallback to the coarser tiers
			// when nothing matches.
			if (hasText(cityCode) && hasText(districtCode) && hasText(postalCode)) {
				for (Restricted item : restrictedList) {
					if (districtCode.equals(item.getDistrictCode()) && postalCode.equals(item.getPostalCode())) {
						restricted = item;
						break;
					}
				}
				result.setRestrictedEnabled(restricted != null);
				result.setRestricted(restricted);
			} else if (hasText(cityCode) && hasText(postalCode)) {
				// Among entries matching city and postal code, the one with the smallest maxWeight
				// is kept, and on a tie the earlier entry stays. With entries of max 3000 and 2000
				// for the same city and code, the 2000 one is returned.
				for (Restricted item : restrictedList) {
					if (cityCode.equals(item.getCityCode()) && postalCode.equals(item.getPostalCode())) {
						if (restricted == null || restricted.getMaxWeight() > item.getMaxWeight()) {
							restricted = item;
						}
					}
				}
				result.setRestrictedEnabled(restricted != null);
				result.setRestricted(restricted);
			} else if (hasText(postalCode)) {
				// Same smallest-maxWeight pick, matching on postal code alone.
				for (Restricted item : restrictedList) {
					if (postalCode.equals(item.getPostalCode())) {
						if (restricted == null || restricted.getMaxWeight() > item.getMaxWeight()) {
							restricted = item;
						}
					}
				}
				result.setRestrictedEnabled(restricted != null);
				result.setRestricted(restricted);
			} else {
				// Without a postal code nothing is searched, so restricted is still null and the
				// flag is false.
				result.setRestrictedEnabled(restricted != null);
				result.setRestricted(restricted);
			}

		} else {
			result.setRestrictedEnabled(false);
		}
		return result;
	}

	/**
	 * 判断是否为标准客户等级。
	 */
	public static boolean isStandardClientGrade(Integer clientGrade) {
		return RateConstants.ZERO_VALUE.equals(clientGrade) || RateConstants.DEFAULT_NO_LIMIT.equals(clientGrade);
	}

	/**
	 * 读取折扣率限制规则。
	 */
	public static DiscountLimit readDiscountLimit(String source) {
		DiscountLimit discountLimit = null;
		// Null or empty text yields null. Any JSON object yields a new DiscountLimit, even one
		// with none of the four keys; unknown keys are ignored and absent keys keep the bean's
		// defaults.
		if (source == null || "".equals(source)) {
			return discountLimit;
		} else {
			JSONObject json = new JSONObject(source);
			discountLimit = new DiscountLimit();
			for (String key : json.keySet()) {
				if ("inProvinceLessWeight".equals(key)) {
					discountLimit.setInProvinceLessWeight(json.getInt(key));
				}
				if ("inProvinceMoreWeight".equals(key)) {
					discountLimit.setInProvinceMoreWeight(json.getInt(key));
				}
				if ("outProvinceLessWeight".equals(key)) {
					discountLimit.setOutProvinceLessWeight(json.getInt(key));
				}
				if ("outProvinceMoreWeight".equals(key)) {
					discountLimit.setOutProvinceMoreWeight(json.getInt(key));
				}
			}
		}

		return discountLimit;
	}

	/**
	 * 读取偏远地区邮编。
	 */
	public static List<UpcountryPostalCode> readUpcountryPostalCodes(String source) {
		List<UpcountryPostalCode> upcountryPostalCodes = new ArrayList<>();

		// Unlike the other readers, null or empty text yields an empty list rather than null.
		if (source != null && source.length() > 0) {
			JSONArray jsonArray = new JSONArray(source);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String code = jsonObject.getString("code");

				// Each element must carry code, includeCityCode and excludeCityCode, read with the
				// non-optional getters. An empty include array later makes getUpcountryResult
				// consult the exclude list instead.
				JSONArray includes = jsonObject.getJSONArray("includeCityCode");
				List<String> includeCityCode = new ArrayList<>();
				for (int m = 0; m < includes.length(); m++) {
					String cityCode = includes.getString(m);
					includeCityCode.add(cityCode);
				}
				JSONArray excludes = jsonObject.getJSONArray("excludeCityCode");
				List<String> excludeCityCode = new ArrayList<>();
				for (int m = 0; m < excludes.length(); m++) {
					String cityCode = excludes.getString(m);
					excludeCityCode.add(cityCode);
				}
				UpcountryPostalCode upcountryPostalCode = new UpcountryPostalCode(code, includeCityCode, excludeCityCode);
				upcountryPostalCodes.add(upcountryPostalCode);
			}
		}
		return upcountryPostalCodes;
	}

	/**
	 * 读取计价规则。 
	 */
	public static ParcelPriceRule readPriceRule(String source) {
		ParcelPriceRule parcelPriceRule = null;
		if (source == null || "".equals(source)) {
			return parcelPriceRule;
		} else {
			JSONObject json = new JSONObject(source);
			parcelPriceRule = new ParcelPriceRule();

			Integer clientGrade = json.getInt("clientGrade");
			parcelPriceRule.setClientGrade(clientGrade);
			parcelPriceRule.setExcludeUpcountry(json.getBoolean("excludeUpcountry"));
			// For a client grade equal to RateConstants.PERCENT_100, only clientGrade and
			// excludeUpcountry are read and the rest of the JSON is ignored.
			if (RateConstants.PERCENT_100.equals(clientGrade)) {
				return parcelPriceRule;
			}
			parcelPriceRule.setSameProvincePriceAllow(json.getBoolean("sameProvincePriceAllow"));
			// addedWeightRule
			AddedWeightPriceRuleBean addedWeightRule = new AddedWeightPriceRuleBean();
			// addedWeightRule must be present, but each of its numeric fields is optional and
			// becomes null through toInteger when absent.
			JSONObject addedWeightRulejson = json.getJSONObject("addedWeightRule");

			addedWeightRule.setWeightRenew(toInteger(addedWeightRulejson.optNumber("weightRenew")));
			addedWeightRule.setLwhRenew(toInteger(addedWeightRulejson.optNumber("lwhRenew")));

			addedWeightRule.setInProvincePrice(toInteger(addedWeightRulejson.optNumber("inProvincePrice")));
			addedWeightRule.setOutProvincePrice(toInteger(addedWeightRulejson.optNumber("outProvincePrice")));
			addedWeightRule.setSameProvincePrice(toInteger(addedWeightRulejson.optNumber("sameProvincePrice")));

			addedWeightRule
					.setInProvincePriceRenewStart(toInteger(addedWeightRulejson.optNumber("inProvincePriceRenewStart")));
			addedWeightRule
					.setOutProvincePriceRenewStart(toInteger(addedWeightRulejson.optNumber("outProvincePriceRenewStart")));
			addedWeightRule.setSameProvincePriceRenewStart(
					toInteger(addedWeightRulejson.optNumber("sameProvincePriceRenewStart")));

			parcelPriceRule.setAddedWeightRule(addedWeightRule);

			// rules
			JSONArray rulesArry = json.getJSONArray("rules");
			List<ParcelPriceRuleBean> rules = new ArrayList<>();
			for (int i = 0; i < rulesArry.length(); i++) {
				JSONObject ruleJson = rulesArry.getJSONObject(i);
				ParcelPriceRuleBean ruleBean = new ParcelPriceRuleBean();
				// weight is required for every rule entry; the other rule fields are optional and
				// stay null when missing.
				ruleBean.setWeight(toInteger(ruleJson.getInt("weight")));
				ruleBean.setLwh(toInteger(ruleJson.optNumber("lwh")));

				ruleBean.setInProvinceLwh(toInteger(ruleJson.optNumber("inProvinceLwh")));
				ruleBean.setOutProvinceLwh(toInteger(ruleJson.optNumber("outProvinceLwh")));
				ruleBean.setSameProvinceLwh(toInteger(ruleJson.optNumber("sameProvinceLwh")));

				ruleBean.setInProvincePrice(toInteger(ruleJson.optNumber("inProvincePrice")));
				ruleBean.setOutProvincePrice(toInteger(ruleJson.optNumber("outProvincePrice")));
				ruleBean.setSameProvincePrice(toInteger(ruleJson.optNumber("sameProvincePrice")));
				rules.add(ruleBean);
			}
			parcelPriceRule.setRules(rules);

			// Without a specialRules key, the rule is returned with its special rules never set.
			if (!json.has("specialRules")) {
				return parcelPriceRule;
			}
			// specialRules
			JSONArray specialRulesArry = json.getJSONArray("specialRules");
			List<ParcelPriceSpecialRuleBean> specialRules = new ArrayList<>();
			for (int i = 0; i < specialRulesArry.length(); i++) {
				JSONObject specialRuleJson = specialRulesArry.getJSONObject(i);
				ParcelPriceSpecialRuleBean specialRuleBean = new ParcelPriceSpecialRuleBean();
				specialRuleBean.setWeight(toInteger(specialRuleJson.optNumber("weight")));
				// In a special rule the condition string is required, while weight and both prices
				// are optional.
				specialRuleBean.setCondition((specialRuleJson.getString("condition")));
				specialRuleBean.setInProvincePrice(toInteger(specialRuleJson.optNumber("inProvincePrice")));
				specialRuleBean.setOutProvincePrice(toInteger(specialRuleJson.optNumber("outProvincePrice")));
				specialRules.add(specialRuleBean);
			}
			parcelPriceRule.setSpecialRules(specialRules);
		}

		return parcelPriceRule;
	}

	/**
	 * 读取限寄规则。
	 */
	public static RestrictedRuleBean readRestrictedRuleBean(String source) {
		RestrictedRuleBean rer = null;
		// Null or empty text yields null; otherwise switchEnabled and restrictedList are required.
		if (source == null || "".equals(source)) {
			return rer;
		} else {
			JSONObject json = new JSONObject(source);
			rer = new RestrictedRuleBean();

			rer.setSwitchEnabled(json.getBoolean("switchEnabled"));

			JSONArray restrictedListArry = json.getJSONArray("restrictedList");
			List<Restricted> restrictedList = new ArrayList<>();

			for (int i = 0; i < restrictedListArry.length(); i++) {
				JSONObject jsonObject = restrictedListArry.getJSONObject(i);
				Restricted restricted = new Restricted();
				// optString
				String cityCode = jsonObject.optString("cityCode");
				restricted.setCityCode(cityCode);
				String districtCode = jsonObject.optString("districtCode");
				restricted.setDistrictCode(districtCode);
				String postalCode = jsonObject.optString("postalCode");
				restricted.setPostalCode(postalCode);
				String matched = jsonObject.optString("matched");
				restricted.setMatched(matched);

				// optNumber
				Number minWeight = jsonObject.optNumber("minWeight");
				// Weights are set only when present, so an absent minWeight or maxWeight leaves
				// the Restricted default in place. getRestrictedWithOutWeight compares maxWeight
				// when choosing between entries.
				if (minWeight != null) {
					restricted.setMinWeight(minWeight.intValue());
				}
				Number maxWeight = jsonObject.optNumber("maxWeight");
				if (maxWeight != null) {
					restricted.setMaxWeight(maxWeight.intValue());
				}
				restrictedList.add(restricted);
			}
			rer.setRestrictedList(restrictedList);
		}
		return rer;
	}

	public static boolean isEmsSameProvince(String srcProvinceCode, String distProvinceCode) {
		// Any two codes from EMS_PROVINCE_CODES count as the same province, so TH01 and TH03 give
		// true. Otherwise the codes must be equal, and a null source code throws here.
		if (EMS_PROVINCE_CODES.contains(srcProvinceCode) && RateHelper.EMS_PROVINCE_CODES.contains(distProvinceCode)) {
			return true;
		}
		return srcProvinceCode.equals(distProvinceCode);
	}

	public static boolean isSameProvince(String provinceCode) {
		// Takes a single code and answers whether it belongs to the EMS province group, without
		// comparing it to any other province.
		if (RateHelper.EMS_PROVINCE_CODES.contains(provinceCode)) {
			return true;
		}
		return false;
	}

	public static String toPriceRuleString(ParcelPriceRule parcelPriceRule) {
		// Returns null for null input instead of building JSON; toRestrictedRuleBeanString and
		// toUpcountryPostalCodesString do the same.
		if (parcelPriceRule == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject(parcelPriceRule);
		return jsonObject.toString();
	}

	public static String toRestrictedRuleBeanString(RestrictedRuleBean restrictedRuleBean) {
		if (restrictedRuleBean == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject(restrictedRuleBean);
		return jsonObject.toString();
	}

	public static String toDiscountLimitString(DiscountLimit discountLimit) {
		JSONObject jsonObject = new JSONObject(discountLimit);
		return jsonObject.toString();
	}
	
	public static String toUpcountryPostalCodesString(List<UpcountryPostalCode> upcountryPostalCodeList) {
		if (upcountryPostalCodeList == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray(upcountryPostalCodeList);
		return jsonArray.toString();
	}

	

	/**
	 * Keeps null as null and narrows any other number with intValue. For a Double this drops the
	 * fraction, so 12.9 becomes 12.
	 */
	private static Integer toInteger(Number val) {
		if (val != null) {
			return val.intValue();
		} else {
			return null;
		}
	}

}
