// Stand-in for the Play Store billing helper (see IabHelper): an item's store listing. Nothing
// reads one, so it has no members.
package game.kemco.billing.gplay.util;

public class SkuDetails {
}
