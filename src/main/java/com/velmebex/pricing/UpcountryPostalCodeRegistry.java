/*
 * Builds a fixed table of UpcountryPostalCode records when the class loads and groups them into
 * seven public static lists that other code reads directly; the class has no methods. Each record
 * pairs a five-digit code string with two string lists, and most records leave both lists empty.
 * The lists overlap and hold the same record objects by reference, so one record can be reached
 * through several lists. Every record is declared above the first list that names it, because Java
 * rejects a simple-name forward reference inside a static field initializer.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.UpcountryPostalCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static state, and all 84 record fields are private, so callers reach a record only
 * through the lists below. Each record is named by at least one list, and removing a record from
 * every list leaves it unreachable.
 */
public class UpcountryPostalCodeRegistry {

    /**
     * All records follow this pattern: the code string, then two lists passed to the constructor.
     * Arrays.asList gives a fixed-size list, so add and remove on it throw
     * UnsupportedOperationException, while each new ArrayList<>() is a separate growable empty
     * list. This record's second list holds one entry, and the record sits in every list except
     * postalCodesCentral.
     */
    private static final UpcountryPostalCode postalCode20120 = new UpcountryPostalCode("20120",
            Arrays.asList("TH2011"),
            new ArrayList<>());

    /**
     * Also carries one entry in its second list, and like 20120 it is in every list except
     * postalCodesCentral.
     */
    private static final UpcountryPostalCode postalCode23000 = new UpcountryPostalCode("23000",
            Arrays.asList("TH2306"),
            new ArrayList<>());

    /**
     * First record with both lists empty. Each such declaration passes its own two new ArrayList
     * objects, so no two records are handed the same list instance.
     */
    private static final UpcountryPostalCode postalCode23170 = new UpcountryPostalCode("23170",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * Carries one second-list entry like 20120, but allPostalCodes is the only list that names it,
     * so code that reads any other list never sees it. 38220 and the three 42xxx records below
     * share that membership.
     */
    private static final UpcountryPostalCode postalCode38000 = new UpcountryPostalCode("38000",
            Arrays.asList("TH3505"),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode38220 = new UpcountryPostalCode("38220",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode42170 = new UpcountryPostalCode("42170",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode42180 = new UpcountryPostalCode("42180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode42240 = new UpcountryPostalCode("42240",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * Another single-entry record that only allPostalCodes holds, unlike 55160, which carries an
     * entry too but is in five lists.
     */
    private static final UpcountryPostalCode postalCode50240 = new UpcountryPostalCode("50240",
            Arrays.asList("TH4716"),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode50250 = new UpcountryPostalCode("50250",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * First 50xxx record that postalCodesServiced keeps; 50240 and 50250 above are left out of
     * every list except allPostalCodes.
     */
    private static final UpcountryPostalCode postalCode50260 = new UpcountryPostalCode("50260",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode50270 = new UpcountryPostalCode("50270",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode50310 = new UpcountryPostalCode("50310",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode50350 = new UpcountryPostalCode("50350",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode51110 = new UpcountryPostalCode("51110",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode51160 = new UpcountryPostalCode("51160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode52160 = new UpcountryPostalCode("52160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode52180 = new UpcountryPostalCode("52180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode55130 = new UpcountryPostalCode("55130",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * Carries one second-list entry and is in every list except postalCodesCentral, so it is
     * reachable from each of the serviced, route, extended and regional lists.
     */
    private static final UpcountryPostalCode postalCode55160 = new UpcountryPostalCode("55160",
            Arrays.asList("TH5213"),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode55220 = new UpcountryPostalCode("55220",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode56160 = new UpcountryPostalCode("56160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode57170 = new UpcountryPostalCode("57170",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode57180 = new UpcountryPostalCode("57180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode57310 = new UpcountryPostalCode("57310",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode57340 = new UpcountryPostalCode("57340",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58000 = new UpcountryPostalCode("58000",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58110 = new UpcountryPostalCode("58110",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58120 = new UpcountryPostalCode("58120",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58130 = new UpcountryPostalCode("58130",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58140 = new UpcountryPostalCode("58140",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode58150 = new UpcountryPostalCode("58150",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * The only record whose third list is non-empty, and allPostalCodes is the only list that
     * holds it.
     */
    private static final UpcountryPostalCode postalCode60150 = new UpcountryPostalCode("60150",
            new ArrayList<>(),
            Arrays.asList("TH5611"));

    private static final UpcountryPostalCode postalCode63170 = new UpcountryPostalCode("63170",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * 67130, 67160 and 67170 are in allPostalCodes and postalCodesServiced but in no later list.
     * They are the three records that postalCodesWithRoute drops from postalCodesServiced, while
     * 67260 stays in every list except postalCodesCentral.
     */
    private static final UpcountryPostalCode postalCode67130 = new UpcountryPostalCode("67130",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode67160 = new UpcountryPostalCode("67160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode67170 = new UpcountryPostalCode("67170",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode67260 = new UpcountryPostalCode("67260",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode71180 = new UpcountryPostalCode("71180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode71240 = new UpcountryPostalCode("71240",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode81150 = new UpcountryPostalCode("81150",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode82150 = new UpcountryPostalCode("82150",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode82160 = new UpcountryPostalCode("82160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode84280 = new UpcountryPostalCode("84280",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode84360 = new UpcountryPostalCode("84360",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * The 94000 to 94150 records are in allPostalCodes, postalCodesServiced, postalCodesWithRoute,
     * postalCodesExtended and postalCodesRegional. postalCodesCentral starts at 94160.
     */
    private static final UpcountryPostalCode postalCode94000 = new UpcountryPostalCode("94000",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94110 = new UpcountryPostalCode("94110",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94120 = new UpcountryPostalCode("94120",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94130 = new UpcountryPostalCode("94130",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94140 = new UpcountryPostalCode("94140",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94150 = new UpcountryPostalCode("94150",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * First record that postalCodesCentral holds; from here to 96220 every declared record is in
     * every list.
     */
    private static final UpcountryPostalCode postalCode94160 = new UpcountryPostalCode("94160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94170 = new UpcountryPostalCode("94170",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94180 = new UpcountryPostalCode("94180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94220 = new UpcountryPostalCode("94220",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode94230 = new UpcountryPostalCode("94230",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95000 = new UpcountryPostalCode("95000",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95110 = new UpcountryPostalCode("95110",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95120 = new UpcountryPostalCode("95120",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95130 = new UpcountryPostalCode("95130",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95140 = new UpcountryPostalCode("95140",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95150 = new UpcountryPostalCode("95150",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96000 = new UpcountryPostalCode("96000",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96110 = new UpcountryPostalCode("96110",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96120 = new UpcountryPostalCode("96120",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96130 = new UpcountryPostalCode("96130",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96140 = new UpcountryPostalCode("96140",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96150 = new UpcountryPostalCode("96150",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96160 = new UpcountryPostalCode("96160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96170 = new UpcountryPostalCode("96170",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96180 = new UpcountryPostalCode("96180",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96190 = new UpcountryPostalCode("96190",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96210 = new UpcountryPostalCode("96210",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode96220 = new UpcountryPostalCode("96220",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * Declared after 96220 and absent from allPostalCodes, yet in postalCodesServiced,
     * postalCodesWithRoute, postalCodesExtended and postalCodesRegional. The first three append it
     * after 96220, while the regional list places it between 58150 and 63170.
     */
    private static final UpcountryPostalCode postalCode63150 = new UpcountryPostalCode("63150",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * One of two records with code 81130. This one carries a single second-list entry and is named
     * by postalCodesWithRoute and postalCodesExtended. The plain variant below is in
     * postalCodesRegional only, and no list holds both variants.
     */
    private static final UpcountryPostalCode postalCode81130Restricted = new UpcountryPostalCode("81130",
            Arrays.asList("TH650802"),
            new ArrayList<>());

    /**
     * Second 81130 record, with both lists empty. postalCodesRegional is the only list that holds
     * it, in place of the variant above.
     */
    private static final UpcountryPostalCode postalCode81130Plain = new UpcountryPostalCode("81130",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * First of two 92110 records. It carries one entry and is in postalCodesWithRoute and
     * postalCodesExtended, mirroring the 81130 pair.
     */
    private static final UpcountryPostalCode postalCode92110Restricted = new UpcountryPostalCode("92110",
            Arrays.asList("TH730213"),
            new ArrayList<>());

    /**
     * Empty-list 92110 variant, held only by postalCodesRegional.
     */
    private static final UpcountryPostalCode postalCode92110Plain = new UpcountryPostalCode("92110",
            new ArrayList<>(),
            new ArrayList<>());

    /**
     * First of two 92120 records, held by postalCodesWithRoute and postalCodesExtended. Its single
     * entry is eight characters long.
     */
    private static final UpcountryPostalCode postalCode92120Restricted = new UpcountryPostalCode("92120",
            Arrays.asList("TH730408"),
            new ArrayList<>());

    /**
     * Other 92120 record, held only by postalCodesRegional. Its entry "TH7304" equals the first
     * six characters of the variant above, so the same code string yields different list contents
     * depending on which list a caller searched.
     */
    private static final UpcountryPostalCode postalCode92120Prefixed = new UpcountryPostalCode("92120",
            Arrays.asList("TH7304"),
            new ArrayList<>());

    /**
     * 94190, 95160 and 95170 first appear in postalCodesExtended and are also in
     * postalCodesCentral and postalCodesRegional. They are in none of allPostalCodes,
     * postalCodesServiced or postalCodesWithRoute.
     */
    private static final UpcountryPostalCode postalCode94190 = new UpcountryPostalCode("94190",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95160 = new UpcountryPostalCode("95160",
            new ArrayList<>(),
            new ArrayList<>());

    private static final UpcountryPostalCode postalCode95170 = new UpcountryPostalCode("95170",
            new ArrayList<>(),
            new ArrayList<>());


    /**
     * Holds 74 records, 20120 through 96220, in declaration order. It omits the ten records
     * declared after 96220, so despite its name it is not a superset of the other lists: 63150 is
     * in postalCodesServiced but not here. Arrays.asList makes it fixed-size, and final only stops
     * reassigning the field; set still writes through and every reader sees the change.
     */
    public static final List<UpcountryPostalCode> allPostalCodes =
        Arrays.asList(
            postalCode20120,
            postalCode23000,
            postalCode23170,
            postalCode38000,
            postalCode38220,
            postalCode42170,
            postalCode42180,
            postalCode42240,
            postalCode50240,
            postalCode50250,
            postalCode50260,
            postalCode50270,
            postalCode50310,
            postalCode50350,
            postalCode51110,
            postalCode51160,
            postalCode52160,
            postalCode52180,
            postalCode55130,
            postalCode55160,
            postalCode55220,
            postalCode56160,
            postalCode57170,
            postalCode57180,
            postalCode57310,
            postalCode57340,
            postalCode58000,
            postalCode58110,
            postalCode58120,
            postalCode58130,
            postalCode58140,
            postalCode58150,
            postalCode60150,
            postalCode63170,
            postalCode67130,
            postalCode67160,
            postalCode67170,
            postalCode67260,
            postalCode71180,
            postalCode71240,
            postalCode81150,
            postalCode82150,
            postalCode82160,
            postalCode84280,
            postalCode84360,
            postalCode94000,
            postalCode94110,
            postalCode94120,
            postalCode94130,
            postalCode94140,
            postalCode94150,
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220
    );

    /**
     * Holds 57 records. It takes allPostalCodes, removes 18 records (38000, 38220, 42170, 42180,
     * 42240, 50240, 50250, 51110, 51160, 52160, 52180, 56160, 57170, 57180, 57310, 57340, 58000,
     * 60150), and appends 63150 last, so 74 − 18 + 1 = 57. The appended entry means the list is
     * not in ascending code order.
     */
    public static final List<UpcountryPostalCode> postalCodesServiced =
        Arrays.asList(
            postalCode20120,
            postalCode23000,
            postalCode23170,
            postalCode50260,
            postalCode50270,
            postalCode50310,
            postalCode50350,
            postalCode55130,
            postalCode55160,
            postalCode55220,
            postalCode58110,
            postalCode58120,
            postalCode58130,
            postalCode58140,
            postalCode58150,
            postalCode63170,
            postalCode67130,
            postalCode67160,
            postalCode67170,
            postalCode67260,
            postalCode71180,
            postalCode71240,
            postalCode81150,
            postalCode82150,
            postalCode82160,
            postalCode84280,
            postalCode84360,
            postalCode94000,
            postalCode94110,
            postalCode94120,
            postalCode94130,
            postalCode94140,
            postalCode94150,
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220,
            postalCode63150
    );

    /**
     * Also holds 57 records, but not the same ones as postalCodesServiced. It drops 67130, 67160
     * and 67170 and appends the 81130, 92110 and 92120 single-entry variants after 63150, so 57 −
     * 3 + 3 = 57.
     */
    public static final List<UpcountryPostalCode> postalCodesWithRoute =
        Arrays.asList(
            postalCode20120,
            postalCode23000,
            postalCode23170,
            postalCode50260,
            postalCode50270,
            postalCode50310,
            postalCode50350,
            postalCode55130,
            postalCode55160,
            postalCode55220,
            postalCode58110,
            postalCode58120,
            postalCode58130,
            postalCode58140,
            postalCode58150,
            postalCode63170,
            postalCode67260,
            postalCode71180,
            postalCode71240,
            postalCode81150,
            postalCode82150,
            postalCode82160,
            postalCode84280,
            postalCode84360,
            postalCode94000,
            postalCode94110,
            postalCode94120,
            postalCode94130,
            postalCode94140,
            postalCode94150,
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220,
            postalCode63150,
            postalCode81130Restricted,
            postalCode92110Restricted,
            postalCode92120Restricted
    );


    /**
     * Holds 60 records. The first 57 are postalCodesWithRoute in the same order, followed by
     * 94190, 95160 and 95170, so an index below 57 picks the same record in both lists.
     */
    public static final List<UpcountryPostalCode> postalCodesExtended =
        Arrays.asList(
            postalCode20120,
            postalCode23000,
            postalCode23170,
            postalCode50260,
            postalCode50270,
            postalCode50310,
            postalCode50350,
            postalCode55130,
            postalCode55160,
            postalCode55220,
            postalCode58110,
            postalCode58120,
            postalCode58130,
            postalCode58140,
            postalCode58150,
            postalCode63170,
            postalCode67260,
            postalCode71180,
            postalCode71240,
            postalCode81150,
            postalCode82150,
            postalCode82160,
            postalCode84280,
            postalCode84360,
            postalCode94000,
            postalCode94110,
            postalCode94120,
            postalCode94130,
            postalCode94140,
            postalCode94150,
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220,
            postalCode63150,
            postalCode81130Restricted,
            postalCode92110Restricted,
            postalCode92120Restricted,
            postalCode94190,
            postalCode95160,
            postalCode95170
    );

    /**
     * Holds 26 records in ascending code order: six 94xxx codes from 94160, eight 95xxx and twelve
     * 96xxx, for 6 + 8 + 12 = 26. Each is also in postalCodesExtended and postalCodesRegional.
     * 94190, 95160 and 95170 are not in allPostalCodes.
     */
    public static final List<UpcountryPostalCode> postalCodesCentral =
        Arrays.asList(
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94190,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode95160,
            postalCode95170,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220
    );

    /**
     * Holds the same 60 code strings as postalCodesExtended, sorted ascending. For 81130, 92110
     * and 92120 it holds the empty-list and six-character variants instead of the single-entry
     * ones. A caller that finds 92120 here therefore gets "TH7304", where postalCodesExtended
     * gives the eight-character entry. Only the order and those three records differ between the
     * two lists.
     */
    public static final List<UpcountryPostalCode> postalCodesRegional =
        Arrays.asList(
            postalCode20120,
            postalCode23000,
            postalCode23170,
            postalCode50260,
            postalCode50270,
            postalCode50310,
            postalCode50350,
            postalCode55130,
            postalCode55160,
            postalCode55220,
            postalCode58110,
            postalCode58120,
            postalCode58130,
            postalCode58140,
            postalCode58150,
            postalCode63150,
            postalCode63170,
            postalCode67260,
            postalCode71180,
            postalCode71240,
            postalCode81130Plain,
            postalCode81150,
            postalCode82150,
            postalCode82160,
            postalCode84280,
            postalCode84360,
            postalCode92110Plain,
            postalCode92120Prefixed,
            postalCode94000,
            postalCode94110,
            postalCode94120,
            postalCode94130,
            postalCode94140,
            postalCode94150,
            postalCode94160,
            postalCode94170,
            postalCode94180,
            postalCode94190,
            postalCode94220,
            postalCode94230,
            postalCode95000,
            postalCode95110,
            postalCode95120,
            postalCode95130,
            postalCode95140,
            postalCode95150,
            postalCode95160,
            postalCode95170,
            postalCode96000,
            postalCode96110,
            postalCode96120,
            postalCode96130,
            postalCode96140,
            postalCode96150,
            postalCode96160,
            postalCode96170,
            postalCode96180,
            postalCode96190,
            postalCode96210,
            postalCode96220
    );



    /**
     * Points at the same List object as postalCodesExtended rather than a copy, so a set through
     * either field shows through both. It has to stay below that declaration, since a simple-name
     * forward reference in this initializer does not compile.
     */
    public static final List<UpcountryPostalCode> postalCodesDefault = postalCodesExtended;

}
