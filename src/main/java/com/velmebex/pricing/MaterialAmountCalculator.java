package com.velmebex.pricing;

import com.velmebex.rate.exception.RateCaculatorException;

import java.util.Arrays;
import java.util.List;

/**
 * 包材费用计算器。
 * Category codes 0-19 are the packing materials that the app pictures; prices are in satang and
 * paired with the codes by index. The first commit carries no price list, so these prices are
 * placeholders of this build (see README).
 */
public class MaterialAmountCalculator {

	private static final List<Integer> MATERIAL_CATEGORIES = Arrays.asList(
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);

	private static final List<Integer> MATERIAL_PRICES = Arrays.asList(
			500, 700, 900, 1200, 1500, 2000, 2500, 3000, 2000, 2500, 3000, 3500, 500, 400, 3500, 4000, 4500, 5000, 5500, 6000);

	private final int materialCategory;

	public MaterialAmountCalculator(int materialCategory) {
		if (!MATERIAL_CATEGORIES.contains(materialCategory)) {
			throw new RateCaculatorException(4, "materialCategory value not allowed " + materialCategory);
		}
		this.materialCategory = materialCategory;
	}

	public static List<Integer> getMaterialCategoryList() {
		return MATERIAL_CATEGORIES;
	}

	public static List<Integer> getMaterialPrice() {
		return MATERIAL_PRICES;
	}

	/**
	 * 给当前包材计算费用。
	 */
	int calc() {
		return MATERIAL_PRICES.get(MATERIAL_CATEGORIES.indexOf(materialCategory));
	}
}
