/*
 * The payee numbers for the donation handoff in Pay, as written by hand. The real numbers are not
 * known: both come from Sweden's range of mobile numbers set aside for fiction (070-174 06 05 to
 * 070-174 06 99).
 */
package app.measure;

final class Cfg {
    private Cfg() {}

    static String swishRaw() { return "070-174 06 05"; }

    static String vippsRaw() { return "+46 70 174 06 06"; }
}
