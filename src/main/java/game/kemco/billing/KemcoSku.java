package game.kemco.billing;

/**
 * One item of the shop. isAvailable stays true until the item-list server leaves the item out.
 */
public class KemcoSku {
	public String itemCode;
	public int price;
	public int point;
	public boolean isAvailable = true;

	public KemcoSku(String itemCode) {
		this.itemCode = itemCode;
	}
}
