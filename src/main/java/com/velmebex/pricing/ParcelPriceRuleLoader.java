/*
 * Reads a comma-separated rule file from the classpath once, during class initialisation. Its rows
 * are grouped by client grade into ParcelPriceRule objects, with a second map holding each grade's
 * last row. Five-field lines add size rows, and four-field added_weight lines set a grade's
 * surcharge prices; grades without one get defaults. Any read or parse failure is rethrown as a
 * RuntimeException, so the class fails to initialise instead of keeping partial rules.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.AddedWeightPriceRuleBean;
import com.velmebex.rate.bean.ParcelPriceRule;
import com.velmebex.rate.bean.ParcelPriceRuleBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从文件中加载包裹的价格规则
 */
public class ParcelPriceRuleLoader {

    /**
     * 运费规则文件配置
     */
    private static final String RULE_FILE_PATH = "com/velmebex/rate/parcelPriceRule.txt";

    /**
     * Static initialisers run in source order. This field and both maps must come before the
     * static block, or loadRules would find them null.
     */
    public static final ParcelPriceRuleLoader INSTANCE = new ParcelPriceRuleLoader();

    /**
     * 包裹运费规则
     */
    private static Map<Integer, ParcelPriceRule> parcelPriceRuleMap = new HashMap<Integer, ParcelPriceRule>();
    private static Map<Integer, ParcelPriceRuleBean> lastRuleBeanMap = new HashMap<>();

    static {
        loadRules();
    }

    /**
     * 加载规则
     */
    private static void loadRules() {
        Map<Integer, AddedWeightPriceRuleBean> addedWeightPriceRuleBeans = new HashMap<Integer, AddedWeightPriceRuleBean>();
        // If the resource is missing, is stays null and building the reader fails inside this try,
        // which surfaces as the RuntimeException below.
        try (InputStream is = INSTANCE.getClass().getClassLoader().getResourceAsStream(RULE_FILE_PATH);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty fields, and a blank line gives one field, which lands
                // in the error branch.
                String[] words = line.split(",");
                // Field order: grade, a decimal weight scaled by 1000 (1.5 becomes 1500), size
                // limit, then in- and out-of-province prices times 100. Rows keep file order, and
                // lookups pick the first covering row, so each grade's rows must rise in size.
                if (5 == words.length) {
                    Integer clientGrade = Integer.parseInt(words[0]);
                    ParcelPriceRule rules = parcelPriceRuleMap.get(clientGrade);
                    if (parcelPriceRuleMap.get(clientGrade) == null) {
                        rules = new ParcelPriceRule();
                        rules.setClientGrade(clientGrade);
                        rules.setRules(new ArrayList<ParcelPriceRuleBean>());
                        parcelPriceRuleMap.put(clientGrade, rules);
                    }

                    List<ParcelPriceRuleBean> ruleBeans = rules.getRules();

                    ParcelPriceRuleBean priceRuleBean = new ParcelPriceRuleBean();

                    int weight = new BigDecimal(words[1]).multiply(new BigDecimal(1000)).intValue();
                    priceRuleBean.setWeight(weight);
                    priceRuleBean.setLwh(Integer.parseInt(words[2]));
                    priceRuleBean.setInProvincePrice(Integer.parseInt(words[3]) * 100);
                    priceRuleBean.setOutProvincePrice(Integer.parseInt(words[4]) * 100);
                    ruleBeans.add(priceRuleBean);
                } else if (4 == words.length) {
                    // Four-field lines with any other second field are skipped silently. A
                    // repeated added_weight line for the same grade replaces the earlier one.
                    if ("added_weight".equalsIgnoreCase(words[1])) {
                        Integer clientGrade = Integer.parseInt(words[0]);
                        AddedWeightPriceRuleBean addedWeightBean = new AddedWeightPriceRuleBean();

                        addedWeightBean.setInProvincePrice(Integer.parseInt(words[2]) * 100);
                        addedWeightBean.setOutProvincePrice(Integer.parseInt(words[3]) * 100);
                        addedWeightPriceRuleBeans.put(clientGrade, addedWeightBean);
                    }
                } else {
                    throw new IllegalArgumentException("运费规则文件有错误");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        for (Map.Entry<Integer, ParcelPriceRule> entry : parcelPriceRuleMap.entrySet()) {
            Integer clientGrade = entry.getKey();
            ParcelPriceRule priceRule = entry.getValue();
            // Every grade in the map has at least one row, because a grade is only created when
            // its first row is added.
            ParcelPriceRuleBean lastRuleBean = priceRule.getRules().get(priceRule.getRules().size() - 1);
            lastRuleBeanMap.put(clientGrade, lastRuleBean);
            AddedWeightPriceRuleBean addedWeightRule = addedWeightPriceRuleBeans.get(clientGrade);
            if(addedWeightRule!=null){
                priceRule.setAddedWeightRule(addedWeightRule);
            }else {
                AddedWeightPriceRuleBean defAddedWeightRule = new AddedWeightPriceRuleBean();
                defAddedWeightRule.setInProvincePrice(1500);
                defAddedWeightRule.setOutProvincePrice(2000);
                priceRule.setAddedWeightRule(defAddedWeightRule);
            }

        }

    }

    /**
     * Getters return the live maps, and setters swap one map without updating the other.
     */
    public static Map<Integer, ParcelPriceRuleBean> getLastRuleBeanMap() {
        return lastRuleBeanMap;
    }

    public static Map<Integer, ParcelPriceRule> getParcelPriceRuleMap() {
        return parcelPriceRuleMap;
    }

    public static void setLastRuleBeanMap(Map<Integer, ParcelPriceRuleBean> lastRuleBeanMap) {
        ParcelPriceRuleLoader.lastRuleBeanMap = lastRuleBeanMap;
    }

    public static void setParcelPriceRuleMap(Map<Integer, ParcelPriceRule> parcelPriceRuleMap) {
        ParcelPriceRuleLoader.parcelPriceRuleMap = parcelPriceRuleMap;
    }
}
